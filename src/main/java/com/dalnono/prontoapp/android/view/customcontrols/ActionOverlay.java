/*
 * Shows a modal action pane stacked over the host activity's content, with a title, one button per
 * action and a cancel button. The constructor inflates the pane, adds it hidden to the activity
 * window and wires the cancel button. showAction fills in the buttons and slides the pane up.
 * onClick reports cancel or the chosen action code to the single listener, then slides the pane
 * away. The actions list and the button container are rebuilt together on every showAction call.
 */
package com.dalnono.prontoapp.android.view.customcontrols;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pop-up modal action pane
 * 
 *
 */
public class ActionOverlay implements View.OnClickListener {
    private View root;
    private View btnCancel;
    private TextView title;
    private LinearLayout actionsRoot;
    private Activity ctx;

    private ActionResultListener listener;
    private List<ActionItem> actions = new ArrayList<ActionItem>();

    public ActionOverlay(Activity ctx) {
        this.ctx = ctx;
        // The pane is inflated with no parent because initUI attaches it to the window through
        // addContentView.
        root = ctx.getLayoutInflater().inflate(R.layout.overlay_action, null);
        initUI();
        initActions();
    }

    private void initUI() {
        // The layout params are copied from the window's attributes, so the pane covers the area
        // the window describes, above the existing content.
        ctx.getWindow().addContentView(root, new ViewGroup.LayoutParams(ctx.getWindow().getAttributes()));
        root.setVisibility(View.GONE);
        btnCancel = root.findViewById(R.id.btn_action_cancel);
        title = (TextView) root.findViewById(R.id.action_title);
        actionsRoot = (LinearLayout) root.findViewById(R.id.action_buttons_set);
    }

    private void initActions() {
        btnCancel.setOnClickListener(this);
    }

    public void toggle()
    {
        if(root.getVisibility() == View.VISIBLE)
        {
            removeHud();
        }else
        {
            showHud();
        }
    }

    /**
     * Assign listener to receive action status
     *
     * @param resultListener
     */
    public void setActionResultListener(ActionResultListener resultListener) {
        this.listener = resultListener;
    }

    /**
     * Show action item popup
     *
     * @param title
     * @param actions
     */
    public void showAction(int title, boolean canBeCanceled, ActionItem... actions) {
        // Earlier buttons and items are cleared first, so each call shows only the actions passed
        // to it. Every button uses this overlay as its click listener.
        this.actions.clear();
        this.actionsRoot.removeAllViews();
        this.title.setText(ctx.getString(title));
        for (ActionItem action : actions) {
            this.actions.add(action);
            final ActionItemView view = new ActionItemView(ctx, action.getActionCode(), action.getActionTitle());
            view.setOnClickListener(this);
            actionsRoot.addView(view);
        }
        showHud();
    }

    private void showHud() {
        // Runs only when the pane is hidden, so calling showAction while it is open swaps the
        // buttons without replaying the slide-in. The pane enters from 500 pixels below over 290
        // ms.
        if (root.getVisibility() != View.VISIBLE) {
            root.setVisibility(View.VISIBLE);

            Animation animation = new TranslateAnimation(0.0f, 0.0f, 500.0f, 0.0f);
            animation.setDuration(290);
            animation.setInterpolator(new AccelerateInterpolator(1.0f));
            root.startAnimation(animation);
        }
    }

    private void removeHud() {
        if (root.getVisibility() == View.VISIBLE) {

            Animation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, 500.0f);
            animation.setDuration(290);
            animation.setInterpolator(new AccelerateInterpolator(1.0f));
            root.startAnimation(animation);
            // hidden once the slide-out runs, which goes on to its end
            root.setVisibility(View.GONE);
        }
    }

    /**
     * Fires when button is pressed
     * @param action
     */
    @Override
    public void onClick(View action) {

        // Any click on a button other than cancel is treated as a confirmation, and the code is
        // read from that view's tag as an Integer. The pane hides after every click, even when no
        // listener is set.
        if (listener != null) {
            if (action == btnCancel)
                listener.actionCancelled();
            else {
                listener.actionConfirmed((Integer)action.getTag());
            }
        }

        removeHud();
    }

    public boolean isVisible() {
        return (root.getVisibility() == View.VISIBLE);
    }

    /**
     * Listener to obtain selected action
     */
    public interface ActionResultListener {
        void actionCancelled();
        void actionConfirmed(int actionCode);
    }
}
