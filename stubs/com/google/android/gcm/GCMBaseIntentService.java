/*
 * Stand-in for the GCM client library's GCMBaseIntentService: dispatches the registration and
 * message intents of the push service to the app's callbacks, with the application context.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract String[] getSenderIds(Context context);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /**
     * There is no wake lock, registration retry or deleted-messages callback here, unlike the GCM
     * library's service, which holds a wake lock and retries with backoff.
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
        final Context myContext = getApplicationContext();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            final String myRegId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            final String myUnregistered = intent.getStringExtra("unregistered");
            final String myError = intent.getStringExtra("error");
            if (myRegId != null) {
                GCMRegistrar.setRegistrationId(myContext, myRegId);
                onRegistered(myContext, myRegId);
            } else if (myUnregistered != null) {
                final String myOldRegId = GCMRegistrar.getRegistrationId(myContext);
                GCMRegistrar.setRegistrationId(myContext, "");
                onUnregistered(myContext, myOldRegId);
            } else if (myError != null) {
                onError(myContext, myError);
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(myContext, intent);
        }
    }
}
