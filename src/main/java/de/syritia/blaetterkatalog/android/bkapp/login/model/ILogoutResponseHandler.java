package de.syritia.blaetterkatalog.android.bkapp.login.model;

/**
 * Strategy that turns the raw logout response body into a LogoutResult.
 */
public interface ILogoutResponseHandler {

    /**
     * Converts @param `pResponse` into a {@link LogoutResult}.
     * @param pLogoutHandler Login handler that received the response.
     * @param pResponse Unparsed response
     * @return {@link LogoutResult}
     */
    public LogoutResult handleResponse(AbstractLoginHandler pLogoutHandler, String pResponse);

}
