package com.dalnono.prontoapp.android.view.tab;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds view and data that represents tab entry in tab-indicator.
 * 
 */
public class TabIndicator {

    /** The m text res id. */
    private int         mTextResId;

    /** The m image res id. */
    private int         mImageResId;

    /** The m text. */
    private TextView    mText;

    /** The m image. */
    private ImageView   mImage;

    /** The m view. */
    private View        mView;

    /** The m tag. */
    private String      mTag;

    /** The m activity class. */
    private Class<?>    mActivityClass;

    /**
     * Instantiates a new tab indicator.
     * 
     * @param tag
     *            the tag
     * @param activityClass
     *            the activity class
     * @param ctx
     *            the ctx
     * @param textResId
     *            the text res id
     * @param imageResId
     *            the image res id
     */
    public TabIndicator(String tag, Class<?> activityClass, Context ctx, int textResId, int imageResId) {
        // Only the tag, target activity class and resource ids are kept here; the text, image and
        // view fields stay null until TabIndicatorAdapter.getView inflates this entry.
        mTag = tag;
        mActivityClass = activityClass;
        mTextResId = textResId;
        mImageResId = imageResId;
    }

    /**
     * Gets the tag.
     * 
     * @return the tag
     */
    public String getTag() {
        return mTag;
    }

    /**
     * Gets the activity class.
     * 
     * @return the activity class
     */
    public Class<?> getActivityClass() {
        return mActivityClass;
    }

    /**
     * Gets the text res id.
     * 
     * @return the text res id
     */
    public int getTextResId() {
        // A string resource id, passed to TextView.setText(int) when the indicator is built.
        return mTextResId;
    }

    /**
     * Gets the image res id.
     * 
     * @return the image res id
     */
    public int getImageResId() {
        // A drawable resource id, passed to ImageView.setImageResource when the indicator is
        // built.
        return mImageResId;
    }

    /**
     * Gets the view.
     * 
     * @return the view
     */
    public View getView() {
        // Null until the adapter has inflated this entry; the adapter treats null as "not built
        // yet" and builds it once.
        return mView;
    }

    /**
     * Sets the view.
     * 
     * @param mView
     *            the new view
     */
    public void setView(View mView) {
        // Set by the adapter together with setImage and setText, so all three belong to the same
        // inflated layout.
        this.mView = mView;
    }

    /**
     * Gets the text.
     * 
     * @return the text
     */
    public TextView getText() {
        return mText;
    }

    /**
     * Sets the text.
     * 
     * @param mText
     *            the new text
     */
    public void setText(TextView mText) {
        this.mText = mText;
    }

    /**
     * Gets the image.
     * 
     * @return the image
     */
    public ImageView getImage() {
        return mImage;
    }

    /**
     * Sets the image.
     * 
     * @param mImage
     *            the new image
     */
    public void setImage(ImageView mImage) {
        this.mImage = mImage;
    }
}
