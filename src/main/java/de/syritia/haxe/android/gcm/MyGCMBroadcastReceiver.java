/*
 * Tells the GCM library's broadcast receiver which intent service class to start for incoming
 * messages, by returning and logging a fixed, fully qualified class name.
 */
package de.syritia.haxe.android.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MyGCMBroadcastReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        String gcmServiceClassname = "com.cyrolio.au.motorhome.GCMIntentService";
        Log.i("Haxalog", "GCMIntentServiceClassName: " + gcmServiceClassname);
        return gcmServiceClassname;
    }
}
