package com.dalnono.prontoapp.android.view.customcontrols;

import android.content.Context;

/**
 * Entity class for pop-up action dialog item
 * 
 *
 */
public class ActionItem {
    private int actionCode;
    private String actionTitle;

    public ActionItem(int actionCode, String actionTitle) {
        this.actionCode = actionCode;
        this.actionTitle = actionTitle;
    }

    /**
     * The title resource is resolved once here, so the stored text does not follow later
     * configuration changes.
     */
    public ActionItem(Context ctx, int actionCode, int actionTitle) {
        this.actionCode = actionCode;
        this.actionTitle = ctx.getString(actionTitle);
    }


    /**
     * Identificator to be passed back to the listeners supplied by {@link ActionOverlay ActionOverlay.actionResultListener}
     * @return
     */
    public int getActionCode() {
        return actionCode;
    }

    /**
     * User friendly action title
     * @return
     */
    public String getActionTitle() {
        return actionTitle;
    }
}
