/*
 * Opens a BkWebviewDialog for a URL from code that holds only a Context. The dialog is built and
 * shown on the activity's UI thread, and loading starts in onShow, once the dialog's WebView
 * exists. A null context, a null or empty URL, or a context that is not an Activity is ignored
 * silently, as is any exception thrown by runOnUiThread itself.
 */
package de.syritia.haxe.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public class BkWebviewInterface
{
    private static final String LOG_TAG = "BkWebviewInterface";

    public static void launchWebview(final Context ctx, final String url)
    {
        if(ctx != null && url != null && !url.equals("")) {
            if (ctx instanceof Activity) {
                try {
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        public void run() {
                            final BkWebviewDialog bkWebviewDialog = new BkWebviewDialog(ctx, android.R.style.Theme_Light_NoTitleBar);
                            bkWebviewDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                    bkWebviewDialog.triggerUrlLoading(url);
                                }
                            });
                            bkWebviewDialog.show();
                        }
                    });
                }
                catch (Exception ignored) {

                }
            }
        }
    }
}
