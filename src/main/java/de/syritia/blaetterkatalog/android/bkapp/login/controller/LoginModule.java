package de.syritia.blaetterkatalog.android.bkapp.login.controller;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.ModuleInitException;
import de.syritia.blaetterkatalog.android.bkapp.app.model.BKContextHelper;
import de.syritia.blaetterkatalog.android.bkapp.app.model.OkAlert;
import de.syritia.blaetterkatalog.android.bkapp.app.view.IOnFragmentCloseListener;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.CatalogLanguage;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.TargetGroup;
import de.syritia.blaetterkatalog.android.bkapp.login.model.AbstractLoginHandler;
import de.syritia.blaetterkatalog.android.bkapp.login.model.BkboLoginHandler;
import de.syritia.blaetterkatalog.android.bkapp.login.model.BkboPermission;
import de.syritia.blaetterkatalog.android.bkapp.login.model.LoginHelper;
import de.syritia.blaetterkatalog.android.bkapp.login.model.LoginUser;
import de.syritia.blaetterkatalog.android.bkapp.login.view.LoginFragment;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.velritor.nme.HaxeObject;

/**
 * Controller-Component (Module) for Login-Functionality
 */
public class LoginModule implements ILoginModule, IOnFragmentCloseListener {

    private static final String LOG_TAG = LoginModule.class.getSimpleName();

    protected final AppModule mAppModule;
    protected final ISettingsModule mSettingsModule;
    protected final ILocalizationModule mLocalizationModule;
    protected final AbstractLoginHandler mLoginHandler;

    /**
     * Pending credentials exist only between login() and the handling of its result.
     */
    private String mTmpUsername;
    private String mTmpPassword;
    /**
     * Holds the decrypted credentials. It is null when nobody is logged in or when the stored
     * password could not be decrypted.
     */
    private LoginUser mCurrentUser;
    private HaxeObject mHxCallback;
    
    private LoginFragment mCurrentLoginFragment;

    /**
     * Constructor (full variant)
     *
     * @param pAppModule
     * @param pSettingsModule
     * @param pLocalizationModule
     * @param pLoginHandler
     * @param pHxCallback
     * @throws ModuleInitException
     */
    public LoginModule(AppModule pAppModule,
                       ISettingsModule pSettingsModule,
                       ILocalizationModule pLocalizationModule,
                       AbstractLoginHandler pLoginHandler,
                       HaxeObject pHxCallback) throws ModuleInitException {
        if (pAppModule == null) {
            throw new ModuleInitException(LOG_TAG + " missing dependency: 'AppModule'.");
        }
        if (pSettingsModule == null) {
            throw new ModuleInitException(LOG_TAG + " missing dependency: 'SettingsModule'.");
        }
        if (pLocalizationModule == null) {
            throw new ModuleInitException(LOG_TAG + " missing dependency: 'LocalizationModule'.");
        }
        if (pLoginHandler == null) {
            throw new ModuleInitException(LOG_TAG + " missing handler: 'LoginHandler'.");
        }

        mAppModule = pAppModule;
        mSettingsModule = pSettingsModule;
        mLocalizationModule = pLocalizationModule;
        mLoginHandler = pLoginHandler;

        // Attempt to fetch user-data from AppData
        if (mSettingsModule.getSetting(PARAM_SETTING_USERNAME) != null && mSettingsModule.getSetting(PARAM_SETTING_PASSWORD) != null) {
            // we got (encrypted) user-data in settings -> need to decrypt password
            String myEncryptedPw = mSettingsModule.getSetting(PARAM_SETTING_PASSWORD);
            String myDecryptedPw = null;
            try {
                // The stored value is turned into bytes as UTF-8 before decryption, matching how
                // LoginTask builds it from the encrypted bytes.
                myDecryptedPw = new String(mAppModule.provideHxCompatCryption().decrypt(myEncryptedPw.getBytes("UTF-8")), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(LOG_TAG, "Can't fetch 'UTF-8'-Bytes from Encrypted Bytes: '" + myEncryptedPw + "'.");
            }
            if (myDecryptedPw != null) {
                mCurrentUser = new LoginUser(mSettingsModule.getSetting(PARAM_SETTING_USERNAME), myDecryptedPw);
            } else {
                mCurrentUser = null;
                Log.e(LOG_TAG, "Error decrypting password.");
            }

        } else {
            mCurrentUser = null;
        }

        // The callback may be null: the simple constructor passes null, and every use checks for
        // it.
        mHxCallback = pHxCallback;

    }

    /**
     * Constructor (simple variant)
     *
     * @param pAppModule
     * @param pSettingsModule
     * @param pLocalizationModule
     * @param pLoginHandler
     * @throws ModuleInitException
     */
    public LoginModule(AppModule pAppModule,
                       ISettingsModule pSettingsModule,
                       ILocalizationModule pLocalizationModule,
                       AbstractLoginHandler pLoginHandler) throws ModuleInitException {
        this(pAppModule, pSettingsModule, pLocalizationModule, pLoginHandler, null);
    }


    /**
     * Creates a Login-Fragment.
     */
    @Override
    public LoginFragment provideLoginFragment(boolean asWizardFragment) {
        // Each call replaces the tracked fragment. Close handling and the login/logout results act
        // only on the most recent one.
        mCurrentLoginFragment = new LoginFragment();

        // setting the fragment's capabilities:
        mCurrentLoginFragment.setFragmentTag("login");

        // Flag to set fragment as welcome-view:
        boolean loginAsWelcome = Boolean.parseBoolean(mSettingsModule.getSetting("feature.login.asWelcome", "false"));
        // Check against wizard-flag and just set as fragment-title:
        if (loginAsWelcome) {
            mCurrentLoginFragment.setFragmentTitle(mLocalizationModule.translate("wizard.welcome.fragment.title", "Willkommen"));
        } else {
            mCurrentLoginFragment.setFragmentTitle(mLocalizationModule.translate("login.fragment.title", "Login"));
        }

        // setting fragment-behavior:
        mCurrentLoginFragment.registerOnFragmentCloseListener(this);

        // Setting up arguments for the fragment (used as drop-off for data-transmission in view-creation:
        Bundle fragmentArgs = provideLoginFragmentArguments();
        // Setting type-flag to wizard-fragment and adding to arguments:
        fragmentArgs.putBoolean("argLoginIsWizard", asWizardFragment);
        // Putting arguments back into the fragment:
        mCurrentLoginFragment.setArguments(fragmentArgs);

        return mCurrentLoginFragment;
    }

    /**
     * Creates a Login-Fragment (default variant with default values).
     */
    @Override
    public LoginFragment provideLoginFragment() {
        return provideLoginFragment(false);
    }

    /**
     * Creates and executes a LoginTask.
     *
     * @param pUsername Username to use.
     * @param pPassword Password to use.
     */
    @Override
    public void login(String pUsername, String pPassword) {
        // The pending credentials are kept on the module so the result handler can store them.
        // Every result, success or failure, clears them again.
        mTmpUsername = pUsername;
        mTmpPassword = pPassword;
        // The udid comes from the "bkudid" setting and may be null if that setting is missing.
        LoginTask myLoginTask = new LoginTask(pUsername, pPassword, mSettingsModule.getSetting(PARAM_SETTING_UDID));
        myLoginTask.execute();
    }

    /**
     * Logout
     *
     * @param pLogoutData Takes 0, 1 (username) or 2 (username & udid) params.
     */
    @Override
    public void logout(String... pLogoutData) {
        // Only two or more arguments select the username/udid variant, and arguments beyond the
        // second are ignored. Zero or one argument runs the parameterless logout.
        if (pLogoutData.length >= 2) {
            new LogoutTask(pLogoutData[0], pLogoutData[1]).execute();
        } else {
            new LogoutTask().execute();
        }

    }

    /**
     * Provides default Arguments, to be injected into LoginFragment if it is being created.
     *
     * @return
     */
    @Override
    public Bundle provideLoginFragmentArguments() {
        Bundle loginFragmentArguments = new Bundle();
        if (this.mCurrentUser != null) {
            loginFragmentArguments.putString("argLoginUsername", mCurrentUser.getUsername());
            // The fragment arguments carry the decrypted password, not the stored encrypted value.
            loginFragmentArguments.putString("argLoginPassword", mCurrentUser.getPassword());
        }
        if (this.mHxCallback != null) {
            loginFragmentArguments.putParcelable("argLoginHxCallback", mHxCallback);
        }
        return loginFragmentArguments;
    }

    /**
     * Returns currently logged in user, if any.
     *
     * @return null if not logged in.
     */
    @Override
    public LoginUser getCurrentUser() {
        return this.mCurrentUser;
    }

    /**
     * Returns the callback that is used to notify user about login-success.
     *
     * @return Watch out: can be null.
     */
    @Override
    public HaxeObject getHxCallback() {
        return this.mHxCallback;
    }

    /**
     * Sets the callback that is used to notify user about login-success.
     *
     * @param pHxCallback
     */
    @Override
    public void setHxCallback(HaxeObject pHxCallback) {
        this.mHxCallback = pHxCallback;
    }

    /**
     * Checks if we are logged in (by *any* means). If so, internaler temp. var is being updated
     * according to the setting we might have found.
     *
     * @return
     */
    @Override
    public boolean isLoggedIn() {
        // This check has a side effect. With no user in memory, it restores one from the stored
        // settings, which also makes later calls to getCurrentUser() non-null. It returns false
        // when either setting is missing or decryption fails.
        if (mCurrentUser == null) {
            // Do we have stored userdata in settings?
            if (mSettingsModule.getSetting(PARAM_SETTING_USERNAME) != null && mSettingsModule.getSetting(PARAM_SETTING_PASSWORD) != null) {
                // we got (encrypted) user-data in settings -> need to decrypt password
                String myEncryptedPw = mSettingsModule.getSetting(PARAM_SETTING_PASSWORD);
                String myDecryptedPw = null;
                try {
                    myDecryptedPw = new String(mAppModule.provideHxCompatCryption().decrypt(myEncryptedPw.getBytes("UTF-8")), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(LOG_TAG, "Can't fetch 'UTF-8'-Bytes from Encrypted Bytes: '" + myEncryptedPw + "'.");
                }
                if (myDecryptedPw != null) {
                    mCurrentUser = new LoginUser(mSettingsModule.getSetting(PARAM_SETTING_USERNAME), myDecryptedPw);
                    return true;
                } else {
                    Log.e(LOG_TAG, "Error decrypting password.");
                    mCurrentUser = null;
                    return false;
                }

            }
        } else {
            // We currently have a LoginUser set in our temporary internal var:
            // Check if the user in the internal var is valid:
            if (mCurrentUser.getUsername() != null
                    && !mCurrentUser.getUsername().isEmpty()
                    && mCurrentUser.getPassword() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callback-method invoked on OnFragmentCloseListener.
     *
     * @param closingFragment The reference to the fragment that is being closed.
     */
    @Override
    public void onFragmentClose(Fragment closingFragment) {
        // This compares references, so closing a fragment other than the latest one provided does
        // nothing here.
        if (closingFragment == mCurrentLoginFragment) {
            // The keyboard is hidden only while the closing fragment still has a view, because the
            // window token comes from that view.
            InputMethodManager myImm = (InputMethodManager) mAppModule.provideAppContext().getSystemService("input_method");
            if (myImm != null) {
                // hide software input
                View myFragmentView = closingFragment.getView();
                if (myFragmentView != null) {
                    myImm.hideSoftInputFromWindow(myFragmentView.getWindowToken(), 0);
                }
            }
            if (mHxCallback != null) {
                mHxCallback.call0("onLoginClose");
            }
        }
    }

    /**
     * Resets temporary data (eg. username/password while processing).
     */
    private void resetTemporaryData() {
        mTmpUsername = null;
        mTmpPassword = null;
    }

    /**
     * Obtains the login-URI based on current application settings.
     *
     * @return The Login-Rest-URI. Null if not set.
     */
    private String createLoginUriFromSettings() {
        String mySettingsString = null;
        TargetGroup myCurrentTargetGrp = mLocalizationModule.getCurrentTargetGroup();
        CatalogLanguage myCurrentCatLang = mLocalizationModule.getCurrentCatalogLanguage();
        String myLocale = mLocalizationModule.getExternalIdentifier();
        // try to resolve the login-uri for the currently selected targetgroup + language
        if (myCurrentTargetGrp != null && myCurrentCatLang != null) {
            mySettingsString = "language.catalog." + myCurrentCatLang.getIdentifier() + ".targetgroup." + myCurrentTargetGrp.getIdentifier() + ".login.url";
        }
        // Each fallback applies only when the previous key has no value. For catalog "de" and
        // target group "b2b", the keys tried are "language.catalog.de.targetgroup.b2b.login.url",
        // then "language.catalog.de.login.url", then "language.<locale>.login.url", and finally
        // "login.url". The result is still null if "login.url" is unset.
        if ((mySettingsString == null || mSettingsModule.getSetting(mySettingsString, null) == null)
                && myCurrentCatLang != null) {
            // try the catalog-identifier
            mySettingsString = "language.catalog." + myCurrentCatLang.getIdentifier() + ".login.url";
        }
        if ((mySettingsString == null || mSettingsModule.getSetting(mySettingsString, null) == null)
                && myLocale != null) {
            // try the locale/language
            mySettingsString = "language." + myLocale + ".login.url";
        }
        if (mySettingsString == null || mSettingsModule.getSetting(mySettingsString, null) == null) {
            // still null? Try the simple fallback
            mySettingsString = "login.url";
        }
        return mSettingsModule.getSetting(mySettingsString);
    }

    /**
     * Obtains the logout-URI based on current application settings.
     *
     * @return The Logout-Rest-Url. Null if not set.
     */
    private String createLogoutUriFromSettings() {
        String mySettingsString = null;
        TargetGroup myCurrentTargetGrp = mLocalizationModule.getCurrentTargetGroup();
        CatalogLanguage myCurrentCatLang = mLocalizationModule.getCurrentCatalogLanguage();
        String myLocale = mLocalizationModule.getExternalIdentifier();
        // try to resolve the logout-uri for the currently selected targetgroup + language
        if (myCurrentTargetGrp != null && myCurrentCatLang != null) {
            mySettingsString = "language.catalog." + myCurrentCatLang.getIdentifier() + ".targetgroup." + myCurrentTargetGrp.getIdentifier() + ".logout.url";
        }
        // Same fallback order as the login URI, with ".logout.url" keys and "logout.url" as the
        // last resort.
        if ((mySettingsString == null || mSettingsModule.getSetting(mySettingsString, null) == null)
                && myCurrentCatLang != null) {
            // try the catalog-identifier
            mySettingsString = "language.catalog." + myCurrentCatLang.getIdentifier() + ".logout.url";
        }
        if ((mySettingsString == null || mSettingsModule.getSetting(mySettingsString, null) == null)
                && myLocale != null) {
            // try the locale/language
            mySettingsString = "language." + myLocale + ".logout.url";
        }
        if (mySettingsString == null || mSettingsModule.getSetting(mySettingsString, null) == null) {
            // still null? Try the simple fallback
            mySettingsString = "logout.url";
        }
        return mSettingsModule.getSetting(mySettingsString);
    }

    private class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        private final String username;
        private final String udid;

        private final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());
        private ProgressDialog progressDialog;

        public LogoutTask() {
            this.username = null;
            this.udid = null;
        }

        public LogoutTask(final String username, final String udid) {
            this.username = username;
            this.udid = udid;
        }

        @Override
        protected void onPreExecute() {
            // The dialog work is posted to the main looper instead of run directly. onPostExecute
            // and onCancelled post to the same looper, so the show always runs before the matching
            // hide, even if the background work finishes first.
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    // A dialog is created only for an activity context. Otherwise progressDialog
                    // stays null, and every later show or hide step is skipped.
                    if (LogoutTask.this.progressDialog == null) {
                        // make sure we have an activity-context for this!
                        if (BKContextHelper.isValidActivityContext(mAppModule.provideAppContext())) {
                            LogoutTask.this.progressDialog = new ProgressDialog(mAppModule.provideAppContext());
                        }
                    }
                    if (LogoutTask.this.progressDialog != null) {
                        if (mLocalizationModule != null) {
                            LogoutTask.this.progressDialog.setMessage(mLocalizationModule.translate("login.msg.logout", "Logging off..."));
                        }
                        LogoutTask.this.progressDialog.setCancelable(false);
                        if (BKContextHelper.isValidActivityContext(mAppModule.provideAppContext())) {
                            LogoutTask.this.progressDialog.show();
                        }
                    }
                }
            });
            super.onPreExecute();
        }

        /**
         * override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            if (mLoginHandler != null) {
                // The logout URI is resolved again on every run, so a target group or language
                // change since the last request is picked up. It can be null when no logout key is
                // set.
                mLoginHandler.setLogoutUri(createLogoutUriFromSettings());
                if (username != null && udid != null) {
                    result = mLoginHandler.logout(username, udid);
                } else { // Logout without parameters
                    result = mLoginHandler.logout();
                }
            }
            return result;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param aBoolean The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    if (LogoutTask.this.progressDialog != null && BKContextHelper.isValidActivityContext(mAppModule.provideAppContext())) {
                        LogoutTask.this.progressDialog.dismiss();
                    }
                    if (aBoolean) {
                        // A successful logout clears the in-memory user, the pending credentials
                        // and both stored settings. A failed logout leaves the current user and
                        // stored settings untouched.
                        mCurrentUser = null;
                        resetTemporaryData();
                        // Remove user-data from AppSettings:
                        mSettingsModule.removeString(PARAM_SETTING_USERNAME, ISettingsModule.PERSISTENCE_PREFERENCES_NME);
                        mSettingsModule.removeString(PARAM_SETTING_PASSWORD, ISettingsModule.PERSISTENCE_PREFERENCES_NME);
                        if (mHxCallback != null) {
                            Log.d(LOG_TAG, "Logout success. Calling HxCb.");
                            mHxCallback.call0("onLogoutSuccess");
                        }
                        if (mCurrentLoginFragment != null && mCurrentLoginFragment.isAdded()) {
                            mCurrentLoginFragment.update();

                            // If Logout occured off- or using a non-wizard fragment, it's UI should close:
                            if (!mCurrentLoginFragment.mIsWizardFragment) {
                                mCurrentLoginFragment.removeFromParent();
                            }
                        }
                    } else {
                        if (mHxCallback != null) {
                            mHxCallback.call0("onLogoutFailure");
                        }
                        resetTemporaryData();
                        String errorMessage = null;
                        if (mLoginHandler != null && mLoginHandler.getLogoutResult() != null) {
                            errorMessage = mLoginHandler.getLogoutResult().getStatusMessage();
                        }
                        String statusCode = null;
                        if (mLoginHandler != null && mLoginHandler.getLogoutResult() != null) {
                            statusCode = mLoginHandler.getLogoutResult().getStatusCode();
                        }
                        // Once a status code exists, the server's status message is replaced even
                        // if "bkbo.error.<code>" has no translation (null). The server message
                        // therefore survives only when the status code is null. For code "401" the
                        // lookups are "bkbo.error.401", then "app.login.error.401", then the
                        // generic failure text.
                        if (statusCode != null) {
                            errorMessage = mLocalizationModule.translate("bkbo.error." + statusCode, null);
                        }
                        if (statusCode != null && errorMessage == null) {
                            errorMessage = mLocalizationModule.translate("app.login.error." + statusCode, null);
                        }
                        if (errorMessage == null) {
                            errorMessage = mLocalizationModule.translate("login.logoutrequest.failure", "Logout failure");
                        }
                        OkAlert.showAlert(mAppModule.provideAppContext(), errorMessage);
                    }
                }
            });

            super.onPostExecute(aBoolean);
        }

        /**
         * Applications should preferably override {@link #onCancelled(Object)}.
         * This method is invoked by the default implementation of
         * {@link #onCancelled(Object)}.
         * <p/>
         * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
         * {@link #doInBackground(Object[])} has finished.</p>
         *
         * @see #onCancelled(Object)
         * @see #cancel(boolean)
         * @see #isCancelled()
         */
        @Override
        protected void onCancelled(Boolean aBoolean) {
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    if (LogoutTask.this.progressDialog != null && BKContextHelper.isValidActivityContext(mAppModule.provideAppContext())) {
                        LogoutTask.this.progressDialog.dismiss();
                    }
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.onCancelled(aBoolean);
            }
        }

        /**
         * <p>Applications should preferably override {@link #onCancelled(Object)}.
         * This method is invoked by the default implementation of
         * {@link #onCancelled(Object)}.</p>
         * <p/>
         * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
         * {@link #doInBackground(Object[])} has finished.</p>
         *
         * @see #onCancelled(Object)
         * @see #cancel(boolean)
         * @see #isCancelled()
         */
        @Override
        protected void onCancelled() {
            onCancelled(null);
        }

    }

    /**
     * LoginTask takes username and password and executes a login-request against the configured API.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String username;
        private final String password;
        private final String udid;

        private final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());
        private ProgressDialog progressDialog;
        private List<BkboPermission> permissions;

        public LoginTask(final String pUsername, final String pPassword, final String pUdid) {
            this.username = pUsername;
            this.password = pPassword;
            this.udid = pUdid;
        }

        @Override
        protected void onPreExecute() {
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    // Same as for logout: no dialog without an activity context, and the posted
                    // order keeps show before hide.
                    if (LoginTask.this.progressDialog == null) {
                        // make sure we have an activity-context for this!
                        if (BKContextHelper.isValidActivityContext(mAppModule.provideAppContext())) {
                            LoginTask.this.progressDialog = new ProgressDialog(mAppModule.provideAppContext());
                        }
                    }
                    if (LoginTask.this.progressDialog != null) {
                        if (mLocalizationModule != null) {
                            LoginTask.this.progressDialog.setMessage(mLocalizationModule.translate("login.loadingcomponent.title", "Logging on..."));
                        }
                        LoginTask.this.progressDialog.setCancelable(false);
                        if (BKContextHelper.isValidActivityContext(mAppModule.provideAppContext())) {
                            LoginTask.this.progressDialog.show();
                        }
                    }
                }
            });
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean myResult = false;
            if (mLoginHandler != null) {
                // The login URI is resolved again for each request, for the same reason as in
                // logout.
                mLoginHandler.setLoginUri(createLoginUriFromSettings());
                myResult = mLoginHandler.login(username, password, udid);
                // Make sure we set the correct target group when using bkbo as login handler; the
                // permissions are fetched here, off the main thread.
                if (myResult && mLoginHandler instanceof BkboLoginHandler) {
                    Log.d(LOG_TAG, "Targetgroup-Preselection: " + mSettingsModule.getSetting("feature.targetgroup.preselection", "false")
                            + " Permissions-Url: " + mSettingsModule.getSetting("permissions.url"));
                    permissions = LoginHelper.fetchBkboPermissions(mSettingsModule, mLocalizationModule);
                }
            }
            return myResult;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            // Hide progress-dialog and handle the result:
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    if (LoginTask.this.progressDialog != null && BKContextHelper.isValidActivityContext(mAppModule.provideAppContext())) {
                        LoginTask.this.progressDialog.dismiss();
                    }

                    if (aBoolean) {
                        // Reports success without storing anything when the pending credentials
                        // are missing. These are the module fields set by login(), not this task's
                        // own fields. In that case no settings, callbacks, broadcast or toast are
                        // produced, and the fragment stays open.
                        if (mTmpPassword == null || mTmpUsername == null || mTmpUsername.isEmpty()) {
                            // we have an abortion
                        } else {
                            // success -> compute settings (encrypt pw and set it to AppSettings):
                            // Apply the permissions that doInBackground fetched for the bkbo login handler
                            if (mLoginHandler instanceof BkboLoginHandler) {
                                // Only the first permission's group id selects the target group.
                                // An empty or null list leaves the current target group unchanged.
                                if (permissions != null && permissions.size() > 0) {
                                    // Get the first group id we have; more permissions or no permissions will be ignored
                                    mLocalizationModule.updateTargetgroupByGroupId(Long.toString(permissions.get(0).getGroupId()));
                                }
                            }
                            // continue with handling callbacks etc.
                            byte[] myPasswordBytes = null;
                            try {
                                myPasswordBytes = mTmpPassword.getBytes("UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e(LOG_TAG, "Can't fetch 'UTF-8'-Bytes from Password.");
                            }
                            // If the UTF-8 conversion or the encryption fails, nothing is stored
                            // and no callback, broadcast or toast follows. The user only sees the
                            // dialog disappear.
                            if (myPasswordBytes != null) {
                                byte[] myCryptedPwd = mAppModule.provideHxCompatCryption().encrypt(myPasswordBytes);
                                if (myCryptedPwd != null) {

                                    // The encrypted bytes become a String in the platform default
                                    // charset, and all line breaks and spaces are removed before
                                    // storing, so the setting holds one unbroken value. The
                                    // constructor and isLoggedIn() read it back with
                                    // getBytes("UTF-8") and decrypt it, so any change to this
                                    // encoding has to be mirrored there.
                                    String myEncryptedPw = (new String(myCryptedPwd))
                                            .replaceAll("\r\n", "").replaceAll("\r", "")
                                            .replaceAll("\n", "").replaceAll(" ", "");
                                    mSettingsModule.putString(PARAM_SETTING_USERNAME, mTmpUsername, ISettingsModule.PERSISTENCE_PREFERENCES_NME);
                                    mSettingsModule.putString(PARAM_SETTING_PASSWORD, myEncryptedPw, ISettingsModule.PERSISTENCE_PREFERENCES_NME);
                                    // The in-memory user keeps the plain password, while the
                                    // settings hold only the encrypted form.
                                    mCurrentUser = new LoginUser(mTmpUsername, mTmpPassword);
                                    if (mHxCallback != null) {
                                        Log.i(LOG_TAG, "Calling HxCb");
                                        // The callback receives the plain username and password,
                                        // so it must run before resetTemporaryData() below, which
                                        // nulls both fields.
                                        mHxCallback.call2("onLoginSuccess", mTmpUsername, mTmpPassword);
                                    } else {
                                        Log.w(LOG_TAG, "HxCb is null.");
                                    }

                                    resetTemporaryData();

                                    // Login success updates the tracked fragment. A non-wizard
                                    // fragment is also removed, but only if it is still attached.
                                    if (mCurrentLoginFragment != null) {
                                        // Notify opened fragment of login change:
                                        mCurrentLoginFragment.update();

                                        // Wizard fragments are not closed here:
                                        if (!mCurrentLoginFragment.mIsWizardFragment) {
                                            // Also, make sure the fragment isn't already removed.
                                            if (mCurrentLoginFragment.isAdded()) {
                                                mCurrentLoginFragment.removeFromParent();
                                            }
                                        }
                                    } else {
                                        Log.w(LOG_TAG, "Can't update LoginFragment because it's null (and should not be).");
                                    }

                                    // Broadcasting Login success Intent:
                                    Intent loginSuccessIntent = new Intent("de.syritia.blaetterkatalog.android.login.success");
                                    // This is sent through LocalBroadcastManager, so only
                                    // receivers registered in this process get the login-success
                                    // action.
                                    LocalBroadcastManager.getInstance(mAppModule.provideAppContext()).sendBroadcast(loginSuccessIntent);

                                    // Notify user of success:
                                    // make sure we have an activity-context for this!
                                    if (BKContextHelper.isValidActivityContext(mAppModule.provideAppContext())) {
                                        // The toast is shown only with an activity context. The
                                        // stored settings and the broadcast above do not depend on
                                        // this check.
                                        Toast.makeText(mAppModule.provideAppContext(), mLocalizationModule.translate("login.loginrequest.success", "Login success"), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Log.e(LOG_TAG, "Error encrypting password.");
                                }
                            }
                        }
                    } else {
                        // A failed login clears the in-memory user even if an earlier login
                        // succeeded. The stored settings are kept, though, so the next
                        // isLoggedIn() call restores the user from them.
                        mCurrentUser = null;
                        if (mHxCallback != null) {
                            mHxCallback.call0("onLoginFailure");
                        }
                        resetTemporaryData();
                        String errorMessage = null;
                        if (mLoginHandler != null && mLoginHandler.getLoginResult() != null) {
                            errorMessage = mLoginHandler.getLoginResult().getStatusMessage();
                        }
                        String statusCode = null;
                        if (mLoginHandler != null && mLoginHandler.getLoginResult() != null) {
                            statusCode = mLoginHandler.getLoginResult().getStatusCode();
                        }
                        // The server message is used only when there is no status code. With a
                        // code, the chain is "bkbo.error.<code>", then "app.login.error.<code>",
                        // then "login.loginrequest.failure".
                        if (statusCode != null) {
                            errorMessage = mLocalizationModule.translate("bkbo.error." + statusCode, null);
                        }
                        if (statusCode != null && errorMessage == null) {
                            errorMessage = mLocalizationModule.translate("app.login.error." + statusCode, null);
                        }
                        if (errorMessage == null) {
                            errorMessage = mLocalizationModule.translate("login.loginrequest.failure", "Login failure");
                        }
                        OkAlert.showAlert(mAppModule.provideAppContext(), errorMessage);
                    }
                }
            });

            super.onPostExecute(aBoolean);
        }

        /**
         * <p>Applications should preferably override {@link #onCancelled(Object)}.
         * This method is invoked by the default implementation of
         * {@link #onCancelled(Object)}.</p>
         * <p/>
         * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
         * {@link #doInBackground(Object[])} has finished.</p>
         *
         * @see #onCancelled(Object)
         * @see #cancel(boolean)
         * @see #isCancelled()
         */
        @Override
        protected void onCancelled(Boolean aBoolean) {
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    if (LoginTask.this.progressDialog != null && BKContextHelper.isValidActivityContext(mAppModule.provideAppContext())) {
                        LoginTask.this.progressDialog.dismiss();
                    }
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.onCancelled(aBoolean);
            }
        }

        /**
         * <p>Applications should preferably override {@link #onCancelled(Object)}.
         * This method is invoked by the default implementation of
         * {@link #onCancelled(Object)}.</p>
         * <p/>
         * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
         * {@link #doInBackground(Object[])} has finished.</p>
         *
         * @see #onCancelled(Object)
         * @see #cancel(boolean)
         * @see #isCancelled()
         */
        @Override
        protected void onCancelled() {
            onCancelled(null);
        }
    }

}
