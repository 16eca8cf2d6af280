/*
 * Registers and unregisters a push token with a server by posting form parameters to URLs read
 * from the settings module. Both register and unregister resolve the settings and localization
 * modules from the given context and build the same parameter map. They hand that map to post,
 * which runs the HTTP request on an AsyncTask and blocks until it returns. register retries with a
 * growing, randomised delay and reports success, while unregister tries once and ignores failures.
 * On success, each one updates the library's registered-on-server flag.
 */
package de.syritia.haxe.android.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.BKApplication;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;

/**
 * Helper class used to register and unregister the device at the push server.
 */
public final class ServerUtilities {

    /**
     * Log & Debug settings
     */
    private static final boolean debug = false;
    private static final String TAG = ServerUtilities.class.getSimpleName();

    /**
     * These are the form field names sent in every request; the platform field always carries
     * REQUEST_PARAM_PLATFORM_VALUE.
     */
    private static final String REQUEST_PARAM_TOKEN = "deviceToken";
    private static final String REQUEST_PARAM_MANDATOR = "mandatorName";
    private static final String REQUEST_PARAM_LANGUAGE = "language";
    private static final String REQUEST_PARAM_PLATFORM = "pf";
    private static final String REQUEST_PARAM_UDID = "udid";

    private static final String REQUEST_PARAM_PLATFORM_VALUE = "adr";

    /**
     * The first delay is 2000 ms plus a random 0 to 999 ms, so devices that fail at the same
     * moment do not retry in step.
     */
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

    public static boolean register(Context pContext, String pRegId) {
        // Passing null means the language is taken from the current display language.
        return register(pContext, pRegId, null);
    }

    public static boolean register(Context context, String regId, String pEnforceLanguage) {
        ISettingsModule mySettingsModule = null;
        ILocalizationModule myLocalizationModule = null;

        // The modules are only found when the context is a BKApplication or an Activity whose
        // application is one. Any other context falls through to the failure log and returns
        // false.
        if (context instanceof BKApplication) {
            mySettingsModule = ((BKApplication) context).getAppModule().provideSettingsModule();
            myLocalizationModule = ((BKApplication) context).getAppModule().provideLocalizationModule();
        } else if (context instanceof Activity && ((Activity) context).getApplication() instanceof BKApplication) {
            mySettingsModule = ((BKApplication) ((Activity) context).getApplication()).getAppModule().provideSettingsModule();
            myLocalizationModule = ((BKApplication) ((Activity) context).getApplication()).getAppModule().provideLocalizationModule();
        }

        // A display language is required even when pEnforceLanguage is given, because this check
        // does not look at the override.
        if (mySettingsModule != null && myLocalizationModule != null && myLocalizationModule.getCurrentDisplayLanguage() != null) {

            Map<String, String> params = new HashMap<>();
            params.put(REQUEST_PARAM_TOKEN, regId);
            params.put(REQUEST_PARAM_MANDATOR, mySettingsModule.getSetting("gcm.server.mandator"));
            if (pEnforceLanguage != null) {
                params.put(REQUEST_PARAM_LANGUAGE, pEnforceLanguage);
            } else {
                params.put(REQUEST_PARAM_LANGUAGE, myLocalizationModule.getCurrentDisplayLanguage().getIdentifier());
            }
            params.put(REQUEST_PARAM_PLATFORM, REQUEST_PARAM_PLATFORM_VALUE);
            params.put(REQUEST_PARAM_UDID, mySettingsModule.getSetting("bkudid"));

            // The backoff doubles after each failed attempt. For example, starting at 2500 ms the
            // waits are 2500, 5000, 10000 and 20000 ms, about 37.5 s in total, and the fifth
            // failure breaks out without waiting.
            long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
            // As the server might be down, we will retry it a couple
            // times.
            for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                Log.d(TAG, "Attempt #" + i + " to register");

                try {
                    // A malformed URL makes post throw IllegalArgumentException, which this catch
                    // does not handle, so it leaves register without any retry.
                    post(mySettingsModule.getSetting("gcm.server.register.url"), params);
                    GCMRegistrar.setRegisteredOnServer(context, true);
                    return true;
                } catch (IOException e) {
                    // retry on any error
                    Log.e(TAG, "Failed to register on attempt " + i, e);
                    if (i == MAX_ATTEMPTS) {
                        break;
                    }
                    try {
                        Thread.sleep(backoff);
                    } catch (InterruptedException e1) {
                        // interrupted while waiting - exit.
                        Thread.currentThread().interrupt();
                        // Returning here skips the failure log below, while the restored interrupt
                        // flag tells the caller why the call stopped.
                        return false;
                    }
                    // increase backoff exponentially
                    backoff *= 2;
                }
            }
        }

        Log.i(TAG, "registering device failed");

        return false;
    }

    public static void unregister(Context pContext, String pRegId) {
        unregister(pContext, pRegId, null);
    }

    /**
     * Uses the same module lookup and parameters as register, but makes a single attempt. On
     * IOException nothing is logged and the registered flag is left unchanged.
     */
    public static void unregister(Context context, String regId, String pEnforceLanguage) {
        ISettingsModule mySettingsModule = null;
        ILocalizationModule myLocalizationModule = null;

        if (context instanceof BKApplication) {
            mySettingsModule = ((BKApplication) context).getAppModule().provideSettingsModule();
            myLocalizationModule = ((BKApplication) context).getAppModule().provideLocalizationModule();
        } else if (context instanceof Activity && ((Activity) context).getApplication() instanceof BKApplication) {
            mySettingsModule = ((BKApplication) ((Activity) context).getApplication()).getAppModule().provideSettingsModule();
            myLocalizationModule = ((BKApplication) ((Activity) context).getApplication()).getAppModule().provideLocalizationModule();
        }

        if (mySettingsModule != null && myLocalizationModule != null && myLocalizationModule.getCurrentDisplayLanguage() != null) {

            Map<String, String> params = new HashMap<>();
            params.put(REQUEST_PARAM_TOKEN, regId);
            params.put(REQUEST_PARAM_MANDATOR, mySettingsModule.getSetting("gcm.server.mandator"));
            if (pEnforceLanguage != null) {
                params.put(REQUEST_PARAM_LANGUAGE, pEnforceLanguage);
            } else {
                params.put(REQUEST_PARAM_LANGUAGE, myLocalizationModule.getCurrentDisplayLanguage().getIdentifier());
            }
            params.put(REQUEST_PARAM_PLATFORM, REQUEST_PARAM_PLATFORM_VALUE);
            params.put(REQUEST_PARAM_UDID, mySettingsModule.getSetting("bkudid"));

            try {
                post(mySettingsModule.getSetting("gcm.server.unregister.url"), params);
                // The flag is cleared only when post returns without throwing.
                GCMRegistrar.setRegisteredOnServer(context, false);
                Log.i(TAG, "unregistering device was successful");
            } catch (IOException e) {
            }
        }
    }

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params   request parameters.
     */
    private static void post(String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }

        // Joins the entries as key=value pairs separated by '&'; for example, entries a→1 and b→2
        // give "a=1&b=2". The HashMap's iteration order decides the field order.
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }

        final String body = bodyBuilder.toString();


        // send the request in the background and wait for it to finish

        try {

            // The URL and body are passed as execute arguments and read back in doInBackground as
            // params[0] and params[1].
            AsyncTask<Object, Integer, String> registerTask = new AsyncTask<Object, Integer, String>() {
                @Override
                protected String doInBackground(Object... params) {

                    OutputStream out = null;
                    HttpURLConnection conn = null;
                    // The byte count sets the fixed-length streaming mode, so the declared length
                    // must match exactly the bytes written below.
                    byte[] bytes = ((String) params[1]).getBytes();

                    try {
                        conn = (HttpURLConnection) ((URL) params[0]).openConnection();
                        conn.setDoOutput(true);
                        conn.setUseCaches(false);
                        conn.setFixedLengthStreamingMode(bytes.length);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded;charset=UTF-8");


                        out = conn.getOutputStream();
                        out.write(bytes);

                        out.flush();

                        // handle the response
                        int status = conn.getResponseCode();
                        // Any status other than 200, including other 2xx codes, becomes an
                        // IOException, which the catch below returns as text.
                        if (status != 200) {

                            throw new IOException("POST failed with error code " + status);
                        }

                    } catch (Throwable t) {
                        // handed back, so that post throws it to the caller as an IOException
                        return String.valueOf(t);
                    } finally {
                        // Errors during cleanup are ignored, so they cannot replace the result
                        // that was already chosen.
                        try {
                            if (conn != null) {
                                conn.disconnect();
                            }
                            if (out != null) {
                                out.flush();
                                out.close();
                            }

                        } catch (Exception e) {

                        }
                    }

                    // A null result tells post that the request succeeded.
                    return null;
                }
            };

            // get() waits for doInBackground, so the calling thread stays blocked for the whole
            // request. A non-null result is the text of the throwable and becomes the IOException
            // message.
            final String failure = registerTask.execute(url, body).get();
            if (failure != null) {
                throw new IOException(failure);
            }

        } catch (InterruptedException e) {
            // the request did not finish: a failure for the caller, which still sees the interrupt
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }
}
