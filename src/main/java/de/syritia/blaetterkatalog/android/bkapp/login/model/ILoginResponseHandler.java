package de.syritia.blaetterkatalog.android.bkapp.login.model;

/**
 * Strategy that turns the raw login response body into a LoginResult.
 */
public interface ILoginResponseHandler {

    /**
     * Converts @param `pResponse` into a {@link LoginResult}.
     * @param pLoginHandler Login handler that received the response.
     * @param pResponse Unparsed response
     * @return {@link LoginResult}
     */
	public LoginResult handleResponse(AbstractLoginHandler pLoginHandler, String pResponse);

}
