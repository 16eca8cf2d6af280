package de.syritia.blaetterkatalog.android.bkapp.login.model;

/**
 * Name and plain password of the user currently logged in.
 */
public class LoginUser {

    private final String mUsername;
    private final String mPassword;

    public LoginUser(String pUsername, String pPassword) {
        mUsername = pUsername;
        mPassword = pPassword;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
