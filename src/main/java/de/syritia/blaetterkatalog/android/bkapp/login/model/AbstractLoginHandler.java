package de.syritia.blaetterkatalog.android.bkapp.login.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for login backends. Subclasses perform the request in login/logout and store its outcome in
 * mLoginResult/mLogoutResult. Listeners are notified only through the handle* methods, which
 * subclasses must call themselves.
 */
public abstract class AbstractLoginHandler {
    private static final String LOG_TAG = "AbstractLoginHandler";

    /**
     * Collection of login listeners that listens for login/logout results.
     */
    protected final List<ILoginListener> loginListener = new ArrayList<ILoginListener>();
    /**
     * Handler that converts a login response into a {@link LoginResult}.
     */
    protected ILoginResponseHandler mLoginResponseHandler;
    /**
     * Handler that converts a logout response into a {@link LogoutResult}.
     */
    protected ILogoutResponseHandler mLogoutResponseHandler;
    /**
     * Holds the last login result.
     */
    protected LoginResult mLoginResult;
    /**
     * Holds the last logout result.
     */
    protected LogoutResult mLogoutResult;

    /**
     * URI that is used to do a login request.
     */
    protected String mLoginUri = null;
    /**
     * URI that is used to do a logout request.
     */
    protected String mLogoutUri = null;

    /**
     * Adds a login listener.
     * @param pLoginListener {@link ILoginListener} to add.
     * @return true (as specified by
     * {@link java.util.Collection#add}).
     */
    public boolean addLoginListener(ILoginListener pLoginListener) {
        // The contains check keeps each listener in the list at most once, so a repeated add does
        // not cause duplicate callbacks. Returns false for a listener that is already registered.
        if (!loginListener.contains(pLoginListener)) {
            return loginListener.add(pLoginListener);
        }
        return false;
    }

    /**
     * Removes a login listener.
     * @param pLoginListener {@link ILoginListener} to remove.
     * @return true (as specified by
     * {@link java.util.Collection#remove}).
     */
    public boolean removeLoginListener(ILoginListener pLoginListener) {
        // Returns false when the listener was never registered.
        if (loginListener.contains(pLoginListener)) {
            return loginListener.remove(pLoginListener);
        }
        return false;
    }

    /**
     * Calls all registered listener that the login of an user failed.
     * @param errorCode Errorcode of the failed login.
     * @param errorMessage Errormessage of the failed login.
     */
    protected void handleLoginFailure(String errorCode, String errorMessage) {
        Log.e(LOG_TAG, "Login failure with code: '" + errorCode + "' and message: '"
                + errorMessage + "'.");
        // Listeners get only the error code; the message goes to the log. The list is iterated
        // directly, so a listener must not add or remove listeners from inside a callback, or the
        // ArrayList throws ConcurrentModificationException.
        for(ILoginListener curLoginListener : loginListener) {
            curLoginListener.onLoginFailure(errorCode);
        }
    }

    /**
     * Calls all registered listener that the login of an user was successful.
     */
    protected void handleLoginSuccess() {
        Log.i(LOG_TAG, "Login success.");
        for(ILoginListener curLoginListener : loginListener) {
            curLoginListener.onLoginSuccess();
        }
    }

    /**
     * Calls all registered listener that the logout of an user failed.
     * @param errorCode Errorcode of the failed logout.
     * @param errorMessage Errormessage of the failed logout.
     */
    protected void handleLogoutFailure(String errorCode, String errorMessage) {
        Log.e(LOG_TAG, "Logout failure with code: '" + errorCode + "' and message: '"
                + errorMessage + "'.");
        for(ILoginListener curLogoutListener : loginListener) {
            curLogoutListener.onLogoutFailure(errorCode);
        }
    }

    /**
     * Calls all registered listener that the logout of an user was successful.
     */
    protected void handleLogoutSuccess() {
        Log.i(LOG_TAG, "Logout success.");
        for(ILoginListener curLogoutListener : loginListener) {
            curLogoutListener.onLogoutSuccess();
        }
    }

    /**
     * Performs a login.
     * @param pUsername Username of the user.
     * @param pPassword Password of the user.
     * @param pAdditional Additional arguments.
     * @return True if the login succeeded, false otherwise.
     */
    public abstract Boolean login(String pUsername, String pPassword, String... pAdditional);

    /**
     * Performs a logout.
     * @param pAdditional Additional arguments.
     * @return True if the logout succeeded, false otherwise.
     */
    public abstract Boolean logout(String... pAdditional);

    public String getLoginUri() {
        return mLoginUri;
    }

    public void setLoginUri(String loginUri) {
        mLoginUri = loginUri;
    }

    public String getLogoutUri() {
        return mLogoutUri;
    }

    public void setLogoutUri(String logoutUri) {
        mLogoutUri = logoutUri;
    }

    /**
     * Null until the first login attempt. After that it holds the latest attempt, including local
     * validation failures with code "-1".
     */
    public LoginResult getLoginResult() {
        return mLoginResult;
    }

    public LogoutResult getLogoutResult() {
        return mLogoutResult;
    }
}
