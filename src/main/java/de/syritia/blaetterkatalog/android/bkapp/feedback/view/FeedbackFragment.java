/*
 * Shows a feedback form in a fragment with a toolbar, checks the input when the toolbar's send
 * item is tapped, and hands a JSON payload to FeedbackTask. The URL comes from the FeedbackData in
 * the fragment arguments. Layout, menu, view and drawable ids are resolved by name at runtime
 * against mPackageName. The lifecycle runs in order: onCreate resolves ids and reads the
 * arguments, onCreateView inflates the layout, and onViewCreated binds the fields and listeners.
 * mHasError from the parent class gates each step. finishFeedback receives the task's result,
 * releases the send lock, shows a toast, and removes the fragment on success.
 */
package de.syritia.blaetterkatalog.android.bkapp.feedback.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.BKApplication;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;
import de.syritia.blaetterkatalog.android.bkapp.app.model.BKContextHelper;
import de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment;
import de.syritia.blaetterkatalog.android.bkapp.feedback.controller.IFeedbackModule;
import de.syritia.blaetterkatalog.android.bkapp.feedback.model.FeedbackData;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends AbstractAppFragment {

    static final String LOG_TAG = "FeedbackFragment";

    /**
     * These are resource names passed to getIdentifier, not generated R constants. A name with no
     * matching resource resolves to id 0.
     */
    static final String VIEW_ID                 = "feedback_fragment";
    static final String MENU_ID                 = "feedback_menu";
    static final String MENU_BUTTON_SEND_ID     = "feedback_menu_send";
    static final String VIEW_INPUT_EMAIL_ID     = "feedback_form_email";
    static final String VIEW_TEXT_ID   = "feedback_form_text_additional";
    static final String VIEW_INPUT_MESSAGE_ID   = "feedback_form_message";
    static final String VIEW_INFOSWITCH_ID      = "feedback_form_switch_systeminfo";
    static final String VIEW_TOOLBAR_ID         = "feedback_toolbar";

    /**
     * Each id field holds 0 when its named resource does not exist in mPackageName.
     */
    private int menuButtonSendId;
    private int mImageCloseId;
    private int viewId;
    private int menuId;
    private int viewEmailId;
    private int viewTextId;
    private int viewMessageId;
    private int viewSwitchId;
    private int viewToolbarId;

    private SwitchCompat mInfoSwitch;
    private EditText mInputEmail;
    private TextView mTextView;
    private EditText mInputMessage;

    // Dependencies
    private ILocalizationModule mLocalizationModule;

    private FeedbackData mFeedbackData;

    // Control
    private Boolean suppressFeedbackButton = false;

    // GUI-Elements
    private Toolbar mToolbar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check for error set by AbstractAppFragment
        if(!this.mHasError) {
            // Validate and setup module dependencies
            this.setupDependencies();

            // Prepare IDs
            this.viewId         = this.getResources().getIdentifier(VIEW_ID, "layout", mPackageName);
            this.menuId         = this.getResources().getIdentifier(MENU_ID, "menu", mPackageName);
            this.viewEmailId    = this.getResources().getIdentifier(VIEW_INPUT_EMAIL_ID, "id", mPackageName);
            this.viewMessageId  = this.getResources().getIdentifier(VIEW_INPUT_MESSAGE_ID, "id", mPackageName);
            this.viewSwitchId   = this.getResources().getIdentifier(VIEW_INFOSWITCH_ID, "id", mPackageName);
            this.viewToolbarId  = this.getResources().getIdentifier(VIEW_TOOLBAR_ID, "id", mPackageName);
            this.viewTextId     = this.getResources().getIdentifier(VIEW_TEXT_ID, "id", mPackageName);

            // Get values from Fragment arguments
            this.mFeedbackData = getArguments().getParcelable(IFeedbackModule.FEEDBACK_ARGUMENT_DATAOBJ);
        }
    }

    // Hook into activity lifecycle
    @Override
    public void onResume() {
        super.onResume();
        this.setupDependencies();
    }

    /**
     * mLocalizationModule is left unchanged when there is no activity or the application is not a
     * BKApplication.
     */
    private void setupDependencies() {
        // Validate and setup module dependencies
        if(this.getActivity() != null && this.getActivity().getApplication() instanceof BKApplication) {
            mLocalizationModule = ((BKApplication) this.getActivity().getApplication()).getAppModule().provideLocalizationModule();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create view, check return for null value
        View view;
        // viewId is 0 when the layout name was not found in onCreate. In that case mHasError is
        // set, which makes onViewCreated skip all setup.
        if(viewId != 0) {
            view = inflater.inflate(viewId, container, false);
        } else {
            Log.e(LOG_TAG, "Could not find view by id.");
            this.mHasError = true;
            view = null;
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Check for parent error
        if(!this.mHasError) {

            // Handle dialog-specific initialization
            View toolbarView = view.findViewById(this.viewToolbarId);
            if(toolbarView instanceof Toolbar) {
                this.mToolbar = (Toolbar) toolbarView;
            }

            // Get reference to the input fields and apply hint
            View inputEmailView = view.findViewById(this.viewEmailId);
            if(inputEmailView instanceof EditText){
                this.mInputEmail = (EditText) inputEmailView;
                this.mInputEmail.setHint(mLocalizationModule.translate("feedback.form.hint.email"));
            }
            View inputMessageView = view.findViewById(this.viewMessageId);
            if(inputMessageView instanceof EditText){
                this.mInputMessage = (EditText) inputMessageView;
                this.mInputMessage.setHint(mLocalizationModule.translate("feedback.form.hint.text"));
            }
            View inputSwitchView = view.findViewById(this.viewSwitchId);
            if(inputSwitchView instanceof SwitchCompat){
                this.mInfoSwitch = (SwitchCompat) inputSwitchView;
                // The switch starts checked, so system details are included unless the user turns
                // it off.
                this.mInfoSwitch.setChecked(Boolean.TRUE);
                this.mInfoSwitch.setText(mLocalizationModule.translate("feedback.form.toggle.systeminfo"));

            }
            View textView = view.findViewById(this.viewTextId);
            if(textView instanceof TextView){
                this.mTextView = (TextView) textView;
                this.mTextView.setText(mLocalizationModule.translate("feedback.form.text.additional"));

            }

            // Get reference to menu buttons
            this.menuButtonSendId   = this.getResources().getIdentifier(MENU_BUTTON_SEND_ID, "id", mPackageName);

            // Finish here if no toolbar has been found
            if(mToolbar != null) {
                // Configure image resources
                this.mImageCloseId = this.getResources().getIdentifier("close", "drawable", mPackageName);

                // Set up buttons
                Drawable navigationDrawable;
                // The overload that takes a theme exists only from API 21, so older devices use
                // the one-argument call.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    navigationDrawable = this.getResources().getDrawable(mImageCloseId);
                } else {
                    navigationDrawable = this.getResources().getDrawable(mImageCloseId, null);
                }

                mToolbar.setNavigationIcon(navigationDrawable);
                if (this.mFragmentTitle != null && !this.mFragmentTitle.isEmpty()) {
                    mToolbar.setTitle(this.mFragmentTitle);
                }

                mToolbar.inflateMenu(this.menuId);
                mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only the send item reports the click as handled. Other menu items are
                        // left to default handling.
                        boolean handled = false;
                        int id = item.getItemId();
                        if(id == menuButtonSendId) {
                            // Handle input errors
                            boolean hasErrors = false;

                            // Validate E-Mail
                            if(mInputEmail.getText().length() == 0) {
                                mInputEmail.setError(mLocalizationModule.translate("feedback.form.error.email.empty"));
                                hasErrors = true;
                            } else if(!Patterns.EMAIL_ADDRESS.matcher(mInputEmail.getText().toString()).matches()) {
                                mInputEmail.setError(mLocalizationModule.translate("feedback.form.error.email.invalid"));
                                hasErrors = true;
                            }
                            // Validate message
                            if(mInputMessage.getText().length() == 0) {
                                mInputMessage.setError(mLocalizationModule.translate("feedback.form.error.message.empty"));
                                hasErrors = true;
                            }

                            if(!hasErrors) {
                                sendFeedback();
                            }

                            // The click counts as handled even when validation fails and nothing
                            // is sent.
                            handled = true;
                        }
                        return handled;
                    }
                });
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the soft keyboard tied to the clicked view's window, then removes
                        // the fragment.
                        Object inputManagerObj = FeedbackFragment.this.getActivity().getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(inputManagerObj instanceof InputMethodManager) {
                            InputMethodManager inputManager = (InputMethodManager) inputManagerObj;
                            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        removeFromParent();
                    }
                });
            }
        }
    }

    private void sendFeedback() {
        if(suppressFeedbackButton) {
            Log.d(LOG_TAG, "Won't send Feedback. Feedback button already pressed.");
        } else {
            this.suppressFeedbackButton = true;

            // Gather feedback data
            Log.d(LOG_TAG, "Sending JSON: " + this.createFeedbackJson().toString());
            try {
                // Passing this lets the task report its result back to finishFeedback. The URL
                // from the arguments becomes params[0] and the JSON string becomes params[1].
                new IFeedbackModule.FeedbackTask(this).execute(mFeedbackData.feedbackUrl, this.createFeedbackJson().toString());
            } catch(Exception e) {
                String errorMessage = "Error sending feedback: '" + e.getMessage() + "'.";
                Log.e(LOG_TAG, errorMessage, e);

                this.finishFeedback(false,mLocalizationModule.translate("feedback.error.send"));
            }
        }
    }

    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException {
        FeedbackData feedbackData = mFragmentSettings.getParcelable(IFeedbackModule.FEEDBACK_ARGUMENT_DATAOBJ);

        // AppId.
        if(feedbackData.appId == null || feedbackData.appId.isEmpty()) {
            throw new InvalidFragmentArgumentsException("AppId not set.");
        }

        // FeedbackUrl.
        if(feedbackData.feedbackUrl == null || feedbackData.feedbackUrl.isEmpty()) {
            throw new InvalidFragmentArgumentsException("FeedbackUrl not set.");
        }
    }

    /**
     * Each optional field is put in its own try block, so one JSONException drops only that field.
     * Email and message are added only if their views were bound.
     */
    private JSONObject createFeedbackJson() {
        // Create JSON object and add input fields
        JSONObject feedbackJson = new JSONObject();
        if(this.mInputEmail != null) {
            try {
                feedbackJson.put("email_address", this.mInputEmail.getText().toString());
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Can't add email_address to JSON-Object: '" + e.getMessage() + "'.", e);
            }
        }
        if(this.mInputMessage != null) {
            try {
                feedbackJson.put("feedback_message", this.mInputMessage.getText().toString());
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Can't add feedback_message to JSON-Object: '" + e.getMessage() + "'.", e);
            }
        }

        try {
            feedbackJson.put("bundle_id", getActivity().getApplication().getPackageName());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Can't add bundle_id to JSON-Object: '" + e.getMessage() + "'.", e);
        }

        // Culture info
        if(mInfoSwitch != null && mInfoSwitch.isChecked()) {
            try {
                feedbackJson.put("app_language", this.mLocalizationModule.getExternalIdentifier());

                // Current network
                NetworkInfo.State currentMobileNetworkState = null;
                NetworkInfo.State currentWifiNetworkState = null;
                ConnectivityManager connectivityManager = null;
                Object connectivityManagerObj = getActivity().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
                if(connectivityManagerObj instanceof ConnectivityManager) {
                    connectivityManager = (ConnectivityManager) connectivityManagerObj;
                    if(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
                        currentMobileNetworkState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
                    }
                    if(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
                        currentWifiNetworkState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                    }
                }
                // Wi-Fi that is connected or connecting wins over mobile. For example, Wi-Fi
                // DISCONNECTED and mobile CONNECTED gives "Mobile". If neither applies, the active
                // network's type name is used, and "Unknown" if there is none.
                if(currentWifiNetworkState != null && (currentWifiNetworkState == NetworkInfo.State.CONNECTED || currentWifiNetworkState == NetworkInfo.State.CONNECTING)) {
                    feedbackJson.put("current_network", "WiFi");
                } else if(currentMobileNetworkState != null && (currentMobileNetworkState == NetworkInfo.State.CONNECTED || currentMobileNetworkState == NetworkInfo.State.CONNECTING)) {
                    feedbackJson.put("current_network", "Mobile");
                } else if(connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
                    feedbackJson.put("current_network", connectivityManager.getActiveNetworkInfo().getTypeName());
                } else {
                    feedbackJson.put("current_network", "Unknown");
                }

                // App data
                try {
                    // versionName of this package. If the package is not found, an empty string is
                    // stored instead.
                    feedbackJson.put("app_version", getActivity().getApplication().getPackageManager().getPackageInfo(getActivity().getApplication().getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(LOG_TAG, "Unabled to add version number to feedback data: '" + e.getMessage(), e);
                    feedbackJson.put("app_version", "");
                }
                feedbackJson.put("app_id", mFeedbackData.appId);
                feedbackJson.put("device_info", Build.FINGERPRINT);

            } catch (JSONException e) {
                Log.e(LOG_TAG, "Can't add additional feedback data: '" + e.getMessage() + "'.", e);
            }
        } else {
            try {
                feedbackJson.put("app_language", "");
                feedbackJson.put("current_network", "");
                feedbackJson.put("app_version", "");
                feedbackJson.put("app_id", "");
                feedbackJson.put("device_info", "");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Can't add additional feedback data: '" + e.getMessage() + "'.");
            }

        }

        return feedbackJson;
    }

    /**
     * Called on the main thread by FeedbackTask and directly by sendFeedback on failure.
     * pRemoveFragment is true only on success. The toast goes to the application's active
     * activity, and only if BKContextHelper accepts it as a valid context.
     */
    public void finishFeedback(boolean pRemoveFragment, String pMessage) {
        this.suppressFeedbackButton = false;

        // Notify the user
        if(this.getActivity().getApplication() instanceof BKApplication && BKContextHelper.isValidActivityContext(((BKApplication) this.getActivity().getApplication()).getActiveActivity())) {
            Toast.makeText(((BKApplication) this.getActivity().getApplication()).getActiveActivity(), pMessage, Toast.LENGTH_LONG).show();
        }

        // Dismiss the fragment afterwards if set
        if(pRemoveFragment) {
            this.removeFromParent();
        }
    }
}
