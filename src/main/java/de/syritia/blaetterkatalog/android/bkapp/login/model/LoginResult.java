package de.syritia.blaetterkatalog.android.bkapp.login.model;

/**
 * Outcome of a login call: status code "0" with message "Success" means success.
 */
public class LoginResult {

    private final String mStatusCode;
    private final String mStatusMessage;

    public LoginResult(String pStatusCode, String pStatusMessage) {
        mStatusCode = pStatusCode;
        mStatusMessage = pStatusMessage;
    }

    public String getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }
}
