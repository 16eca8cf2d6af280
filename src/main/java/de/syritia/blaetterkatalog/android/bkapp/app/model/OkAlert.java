package de.syritia.blaetterkatalog.android.bkapp.app.model;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a message with a single OK button, but only while the context is a live activity.
 */
public class OkAlert {

    public static void showAlert(Context pContext, String pMessage) {
        if (BKContextHelper.isValidActivityContext(pContext)) {
            new AlertDialog.Builder(pContext)
                    .setMessage(pMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
