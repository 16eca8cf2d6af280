/*
 * Defines the feedback module contract and the argument key it shares with the fragment, and holds
 * FeedbackTask, which posts feedback text to a URL off the main thread. FeedbackFragment starts
 * the task with the URL and a JSON string. doInBackground sends a form-encoded POST, reads the
 * status code and body, and decides between success and failure. fireStatus hands a flag and a
 * localized message to the fragment's finishFeedback on the main thread, so the task itself always
 * returns null.
 */
package de.syritia.blaetterkatalog.android.bkapp.feedback.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.BKApplication;
import de.syritia.blaetterkatalog.android.bkapp.feedback.view.FeedbackFragment;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public interface IFeedbackModule {

    /**
     * The module writes FeedbackData under this key and the fragment reads it back with the same
     * key.
     */
    String FEEDBACK_ARGUMENT_DATAOBJ   = "argFeedbackData";

    FeedbackFragment provideFeedbackFragment();
    Bundle provideFeedbackArguments();
    void setUrl(String pUrl);
    void setUdid(String pUdid);

    /**
     * params[0] is the target URL and params[1] is the feedback text. The String result is always
     * null, so callers get the outcome only through fireStatus.
     */
    class FeedbackTask extends AsyncTask<String, Integer, String> {

        private static  final String LOG_TAG = "FeedbackTask";
        private final ILocalizationModule mLocalizationModule;
        private final FeedbackFragment executor;
        /**
         * The handler is bound to the main looper, so finishFeedback runs on the UI thread, where
         * it can show a toast and remove the fragment.
         */
        private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

        /**
         * The localization module is looked up once, through the fragment's activity. It stays
         * null when the fragment has no activity or the application is not a BKApplication.
         */
        public FeedbackTask(FeedbackFragment pExecutor) {
            this.executor = pExecutor;

            if(pExecutor != null && pExecutor.getActivity() != null && pExecutor.getActivity().getApplication() instanceof BKApplication) {
                mLocalizationModule = ((BKApplication) pExecutor.getActivity().getApplication()).getAppModule().provideLocalizationModule();
            } else {
                mLocalizationModule = null;
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // Init connection
            HttpURLConnection connection = null;
            DataOutputStream dataOutputStream = null;
            InputStream inputStream = null;
            BufferedReader bufferedReader = null;

            try {

                // Validate URL
                if(params[0] == null || params[0].isEmpty()) {
                    this.fireStatus(false,mLocalizationModule.translate("feedback.error.send"));
                    return null;
                }

                Log.d(LOG_TAG, "Sending Feedback to "+params[0]);

                // Connect
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // The body is a single form field. For example, text "a b" becomes "feedback=a+b",
                // because URLEncoder encodes a space as '+'.
                String urlParams = "feedback="+ URLEncoder.encode(params[1], "UTF-8");
                // URLEncoder output is plain ASCII, so the byte count equals the character count
                // of urlParams.
                connection.setRequestProperty("Content-Length", Integer.toString(urlParams.getBytes().length));
                connection.setUseCaches(false);

                // Send data
                dataOutputStream = new DataOutputStream(connection.getOutputStream());
                dataOutputStream.writeBytes(urlParams);
                dataOutputStream.flush();
                dataOutputStream.close();

                // Read response
                inputStream = connection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer response = new StringBuffer();

                String line;
                // Lines are joined with the platform separator, with none before the first line
                // and none after the last. So a body of "OK" followed by an empty line yields "OK"
                // plus one separator.
                while((line = bufferedReader.readLine()) != null) {
                    if(response.length() != 0) {
                        response.append(System.getProperty("line.separator"));
                    }
                    response.append(line);
                }
                bufferedReader.close();

                Log.d(LOG_TAG, "Connection response code is "+connection.getResponseCode());

                // Handle response - notify status
                if(connection.getResponseCode() >= 500 && connection.getResponseCode() < 600) {
                    this.fireStatus(false,mLocalizationModule.translate("feedback.error.send"));
                    return null;
                } else {
                    Log.d(LOG_TAG, "Connection response body is '"+response+"'");
                    // The body is trimmed first, so "FAILED" surrounded by whitespace or a
                    // trailing newline still counts as failure. Any other body counts as success.
                    if("FAILED".equals(response.toString().trim())) {
                        this.fireStatus(false, mLocalizationModule.translate("feedback.error.send"));
                        return null;
                    } else {
                        this.fireStatus(true,mLocalizationModule.translate("feedback.success"));
                    }
                }

            } catch (IOException e) {
                String errorMessage = "Error sending feedback: '" + e.getMessage() + "'.";
                Log.e(LOG_TAG, errorMessage);
                this.fireStatus(false,mLocalizationModule.translate("feedback.error.connection"));
                return null;
            } finally {
                // Close pending resources
                IOUtil.close(bufferedReader);
                IOUtil.close(inputStream);
                IOUtil.flush(dataOutputStream);
                IOUtil.close(dataOutputStream);

                if(connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        /**
         * pStatus true means success. The fragment uses this flag to decide whether to remove
         * itself.
         */
        private void fireStatus(final boolean pStatus, final String pMessage) {
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    executor.finishFeedback(pStatus, pMessage);
                }
            });
        }
    }
}
