/*
 * Draws two handles, lays them out at the two ends and lets the user drag one toward the other
 * end. A press picks the handle under the finger. Moves store the drag distance in offset and
 * request a new layout, and onLayout shifts only the grabbed handle by that amount. Once the
 * handle has covered two thirds of its travel the listener gets the handle index, just once per
 * drag. A release before that snaps the handles back, while a triggered handle stays where it is
 * until resetView is called.
 */
package com.dalnono.prontoapp.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;

/**
 * Slide-to-answer control: a handle at each end; sliding the left one across accepts,
 * sliding the right one across declines.
 */
public class SlidingTab extends ViewGroup {
    public static final int LEFT_HANDLE = 0;
    public static final int RIGHT_HANDLE = 1;

    public interface OnTriggerListener {
        void onTrigger(View v, int whichHandle);
    }

    /**
     * Indexed by LEFT_HANDLE and RIGHT_HANDLE; both are children of this view.
     */
    private TextView[] handles = new TextView[2];
    private OnTriggerListener listener;
    /**
     * Index of the handle being dragged, or -1 when none is.
     */
    private int grabbed = -1;
    private boolean triggered = false;
    private float startX;
    /**
     * Signed pixels the grabbed handle is moved: positive for the left one, negative for the right
     * one.
     */
    private int offset = 0;

    public SlidingTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        handles[LEFT_HANDLE] = createHandle(R.drawable.jog_tab_left_answer, R.drawable.ic_jog_dial_answer, R.string.buttonCallAccept);
        handles[RIGHT_HANDLE] = createHandle(R.drawable.jog_tab_right_decline, R.drawable.ic_jog_dial_decline, R.string.buttonCallDecline);
    }

    private TextView createHandle(int background, int icon, int text) {
        TextView handle = new TextView(getContext());
        handle.setBackgroundResource(background);
        handle.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        handle.setText(text);
        handle.setCompoundDrawablePadding(8);
        handle.setPadding(12, 12, 12, 12);
        // Added as a child so measureChildren and the layout pass reach it.
        addView(handle);
        return handle;
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        this.listener = listener;
    }

    public void resetView() {
        grabbed = -1;
        triggered = false;
        offset = 0;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int height = Math.max(handles[LEFT_HANDLE].getMeasuredHeight(), handles[RIGHT_HANDLE].getMeasuredHeight());
        // The width is taken from the spec as given; the height is the taller handle, resolved
        // against the spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < handles.length; i++) {
            int width = handles[i].getMeasuredWidth();
            // In a 400-pixel view with 100-pixel handles the right handle sits at 300, and an
            // offset of -200 moves it to 100.
            int left = (i == LEFT_HANDLE ? 0 : r - l - width) + (i == grabbed ? offset : 0);
            handles[i].layout(left, 0, left + width, handles[i].getMeasuredHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                grabbed = -1;
                for (int i = 0; i < handles.length; i++) {
                    // Only x is tested; where the handles overlap, the later one, the right, wins.
                    if (event.getX() >= handles[i].getLeft() && event.getX() < handles[i].getRight()) {
                        grabbed = i;
                    }
                }
                startX = event.getX();
                // Returning false when no handle was hit leaves the rest of the gesture to other
                // views.
                return grabbed >= 0;
            case MotionEvent.ACTION_MOVE:
                if (grabbed >= 0 && !triggered) {
                    int travel = getWidth() - handles[grabbed].getWidth();
                    int dx = (int) (event.getX() - startX);
                    // The left handle may move right up to travel, the right one left down to
                    // -travel; in a 400-pixel view with a 100-pixel handle, travel is 300.
                    offset = grabbed == LEFT_HANDLE ? Math.max(0, Math.min(dx, travel)) : Math.min(0, Math.max(dx, -travel));
                    requestLayout();
                    // two thirds of the way across make it
                    if (travel > 0 && Math.abs(offset) * 3 >= travel * 2) {
                        // Set before the listener runs so later moves of the same drag do not fire
                        // it again; with travel 300 this happens once the offset reaches 200, and
                        // a handle as wide as the view never triggers.
                        triggered = true;
                        if (listener != null) {
                            listener.onTrigger(this, grabbed);
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A triggered handle keeps its place, so the owner must call resetView to bring it
                // back.
                if (!triggered) {
                    resetView();
                }
                return true;
        }
        return false;
    }
}
