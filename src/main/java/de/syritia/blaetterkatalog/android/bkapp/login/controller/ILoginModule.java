package de.syritia.blaetterkatalog.android.bkapp.login.controller;

import android.os.Bundle;

import de.syritia.blaetterkatalog.android.bkapp.login.model.LoginUser;
import de.syritia.blaetterkatalog.android.bkapp.login.view.LoginFragment;

import org.velritor.nme.HaxeObject;

/**
 * Interface for interacting with the Login module.<br>
 */
public interface ILoginModule {

    /**
     * Argument key: whether the login fragment is part of a wizard same as in onboarding.
     */
    public static final String LOGIN_ARGUMENT_ISWIZARD = "argLoginIsWizard";

    /* Keys of settings that are used in the login module. */
    /**
     * Setting key: password. Used for automatically logging in.
     */
    public static final String PARAM_SETTING_PASSWORD = "loginPassword";
    /**
     * Setting key: udid. Used for automatically logging in.
     */
    public static final String PARAM_SETTING_UDID = "bkudid";
    /**
     * Setting key: username. Used for automatically logging in.
     */
    public static final String PARAM_SETTING_USERNAME = "loginUsername";

    /**
     * HAXE: callback.
     */
    public static final String LOGIN_ARGUMENT_HXCALLBACK = "argLoginHxCallback";
    /**
     * HAXE: password.
     */
    public static final String LOGIN_ARGUMENT_PASSWORD = "argLoginPassword";
    /**
     * HAXE: username.
     */
    public static final String LOGIN_ARGUMENT_USERNAME = "argLoginUsername";

    /**
     * Returns the instance of the current logged in user.<br>
     * @return Instance of logged in user if there is a user, or <br>
     *         null if there is no current logged in user.
     */
    public LoginUser getCurrentUser();

    /**
     * HAXE: returns haxe callback object.
     * @return haxe callback object.
     */
    public HaxeObject getHxCallback();

    /**
     * Determines if there is a logged in user.<br>
     * @return true if there is a logged in user, false if there isn't any.
     */
    public boolean isLoggedIn();

    /**
     * Initiates a login of a user.<br>
     * The result of this login will be send via {@link de.syritia.blaetterkatalog.android.bkapp.login.model.ILoginListener} to all registered listeners.<br>
     * @param pUsername Username of the user who wants to login.
     * @param pPassword Password of the username.
     */
    public void login(String pUsername, String pPassword);

    /**
     * Initiates a logout of a user.<br>
     * The result of this logout will be send via {@link de.syritia.blaetterkatalog.android.bkapp.login.model.ILoginListener} to all registered listeners.
     * @param pAdditional Additional args for subclasses that override this method.
     */
    public void logout(String... pAdditional);

    /**
     * Provides an instance of {@link android.support.v4.app.Fragment} that shows a login-view.<br>
     * @return An instance of a {@link android.support.v4.app.Fragment} or null if there is no login-view specified.
     */
    public LoginFragment provideLoginFragment();

    /**
     * Provides an instance of {@link android.support.v4.app.Fragment} that shows a login-view.
     * @param pIsWizard Flag that indicates if this instance is part of a onboarding wizard.
     * @return An instance of a {@link android.support.v4.app.Fragment} or null if there is no login-view specified.
     */
    public LoginFragment provideLoginFragment(boolean pIsWizard);

    /**
     * Provides arguments for the login fragment that can be retrieved
     * from the controller.
     * @return Bundle with arguments for the login fragment.
     */
    public Bundle provideLoginFragmentArguments();
    /**
     * Sets a haxe callback in order to pass messages from java (Android) to haxe,
     * e.g. to trigger onLoginSuccess/onLoginFailed
     * @param pHxCallback Haxe callback object.
     */
    public void setHxCallback(HaxeObject pHxCallback);


}
