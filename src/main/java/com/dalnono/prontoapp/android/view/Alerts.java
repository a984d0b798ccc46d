/*
 * Static helpers that show dialogs and toasts from a given Context. The yes/no dialog reports the
 * user's button choice through a callback interface; the other helpers give no result back.
 */
package com.dalnono.prontoapp.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.dalnono.prontoapp.android.R;

public class Alerts {

    public interface YesNoMessageDialogResult {
        void positiveAnswer();
        void negativeAnswer();
    }

    public static void showAlert(Context context, int textId, String errorCode) {
        // The text resource is shown alone when errorCode is null, otherwise followed by ": " and
        // the code. The close button has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(context).setMessage(context.getResources().getString(textId) + (errorCode == null ? "" : ": " + errorCode)).setNegativeButton(R.string.buttonClose,
                null).show();
    }

    public static void showToast(Context ctx, String text) {
        Toast toast;
        toast = android.widget.Toast.makeText(ctx, text, android.widget.Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToast(Context ctx, int stringId) {
        Alerts.showToast(ctx, ctx.getString(stringId));
    }

    public static void showLongToast(Context ctx, String text) {
        Toast toast;
        toast = android.widget.Toast.makeText(ctx, text, android.widget.Toast.LENGTH_LONG);
        toast.show();
    }

    public static void showCustomNotification(Context ctx, int layoutId) {
        Toast toast = android.widget.Toast.makeText(ctx, "", android.widget.Toast.LENGTH_LONG);
        // The context must be an Activity, since its layout inflater is used; the inflated view
        // replaces the empty text toast content.
        View root = ((Activity) ctx).getLayoutInflater().inflate(layoutId, null);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(root);
        toast.show();
    }

    public static void showYesNoMessage(Context ctx, int title, int message,
            final YesNoMessageDialogResult result) {
        // A title id of 0 passes a null title, which the other overload replaces with the
        // application name.
        showYesNoMessage(ctx, title == 0 ? null : ctx.getString(title), ctx.getString(message), result);
    }

    public static void showYesNoMessage(Context ctx, String title, String message,
            final YesNoMessageDialogResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(title == null ? ctx.getString(R.string.applicationName) : title);

        builder.setIcon(null);
        // Concatenation turns a null message into the text "null" instead of failing.
        builder.setMessage("" + message);

        // result must be non-null. Closing the dialog without a button, such as with Back, calls
        // neither positiveAnswer nor negativeAnswer.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.positiveAnswer();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.negativeAnswer();
            }
        });

        builder.show();

    }

}
