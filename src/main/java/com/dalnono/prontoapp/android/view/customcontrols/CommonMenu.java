package com.dalnono.prontoapp.android.view.customcontrols;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Class responsible for showing global app menu for pages that is declared as MAIN
 * 
 *
 */
public class CommonMenu {
    public static final int MENU_CLOSE = 5000;

    public static void onCreateOptionsMenu(Menu menu, Context ctx) {
    }

    /**
     * Returning false leaves the item unhandled, so the caller's own menu handling goes on.
     */
    public static boolean onOptionsItemSelected(MenuItem item, Activity caller) {
        return false;
    }

    /**
     * This currently does nothing.
     */
    public static void exit(Activity caller) {
    }
}
