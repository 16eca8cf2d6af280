package de.syritia.blaetterkatalog.android.bkapp.login.model;

/**
 * Outcome of a logout call: status code "0" with message "Success" means success.
 */
public class LogoutResult {

    private final String mStatusCode;
    private final String mStatusMessage;

    public LogoutResult(String pStatusCode, String pStatusMessage) {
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
