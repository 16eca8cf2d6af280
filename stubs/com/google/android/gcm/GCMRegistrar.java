/*
 * Stand-in for the GCM client library's GCMRegistrar (the push service of the device is not part
 * of this project). register hands out a registration id of its own and delivers it to the app's
 * push receiver as the device's push service would; the id and the server flag are kept in the
 * app's preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void register(Context pContext, String... pSenderIds) {
        final Intent myIntent = new Intent(ACTION_REGISTRATION);
        myIntent.setPackage(pContext.getPackageName());
        myIntent.putExtra(EXTRA_REGISTRATION_ID, pSenderIds[0] + ":" + UUID.randomUUID());
        pContext.sendBroadcast(myIntent);
    }

    public static boolean isRegistered(Context pContext) {
        return getRegistrationId(pContext).length() > 0;
    }

    static String getRegistrationId(Context pContext) {
        return prefs(pContext).getString(KEY_REG_ID, "");
    }

    static void setRegistrationId(Context pContext, String pRegId) {
        prefs(pContext).edit().putString(KEY_REG_ID, pRegId).commit();
    }

    public static void setRegisteredOnServer(Context pContext, boolean pFlag) {
        prefs(pContext).edit().putBoolean(KEY_ON_SERVER, pFlag).commit();
    }

    public static boolean isRegisteredOnServer(Context pContext) {
        return prefs(pContext).getBoolean(KEY_ON_SERVER, false);
    }

    private static SharedPreferences prefs(Context pContext) {
        return pContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
