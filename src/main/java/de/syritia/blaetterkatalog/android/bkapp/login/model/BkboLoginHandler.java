/*
 * Performs login and logout against a backend over HTTP with OkHttp, driven by application
 * settings, and keeps the parsed outcome in the inherited mLoginResult and mLogoutResult. Each
 * call checks its inputs and resolves a udid from the URI's query or the stored settings. It then
 * builds either a GET query or a form-encoded POST body, runs the request on the calling thread
 * and hands the response text to the XML response handlers set up in the constructor. Every early
 * exit stores a result with code "-1" and a message, so after a false return callers read
 * getLoginResult or getLogoutResult to see why. setLoginUri and setLogoutUri must be called before
 * login or logout, or the call fails at once.
 */
package de.syritia.blaetterkatalog.android.bkapp.login.model;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.syritia.blaetterkatalog.android.bkapp.app.model.UrlHelper;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.login.controller.ILoginModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BkboLoginHandler extends AbstractLoginHandler {

	private static final String LOG_TAG = BkboLoginHandler.class.getSimpleName();
    /**
     * Form and query parameter names. The username field is sent as "name", and "eid" is filled
     * with the udid value when appending eid is enabled.
     */
    private static final String PARAM_EID = "eid";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_UDID = "udid";
	private static final String PARAM_USERNAME = "name";

	/**
	 * Supplies the "login.loginrequest.*" and "login.logoutrequest.*" switches and the stored udid
	 * fallback.
	 */
	private final ISettingsModule mSettingsModule;
    private final ILocalizationModule mLocalizationModule;

	public BkboLoginHandler(ISettingsModule pSettingsModule,
                            ILocalizationModule pLocalizationModule) {
		mSettingsModule = pSettingsModule;
        mLocalizationModule = pLocalizationModule;
		// Response parsing is fixed here to the XML handlers; handleResponse receives this handler
		// as its first argument.
		mLoginResponseHandler = new LoginXmlResponseHandler();
		mLogoutResponseHandler = new LogoutXmlResponseHandler();
	}

	@Override
	public Boolean login(String pUsername, String pPassword, String... pAdditional) {
        // Checks run in the order URI, username, password, udid, and the first missing one decides
        // the error message. An empty password is accepted; only null is rejected.
        if(mLoginUri == null || mLoginUri.isEmpty()) {
            mLoginResult = new LoginResult("-1", "Login error: 'No loginUri provided.'");

            return false;
        }

        if(pUsername == null || pUsername.isEmpty()) {
            mLoginResult = new LoginResult("-1", "Login error: 'No username provided.'");

            return false;
        }

        if(pPassword == null) {
            mLoginResult = new LoginResult("-1", "Login error: 'No password provided.'");

            return false;
        }

        // A udid from the URI's own "udid" query param or from the stored setting wins;
        // pAdditional[0] is used only when both are absent.
        String udid = getUdid(mLoginUri);
        if (udid == null && pAdditional != null && pAdditional.length > 0) {
            udid = pAdditional[0];
        }

        if (udid == null) {
            mLoginResult = new LoginResult("-1", "Login error: 'No udid provided'.");

            return false;
        }

        // Append udid as query param?
        if (mSettingsModule.getApplicationSetting("login.loginrequest.appendudid", "false").equalsIgnoreCase("true")) {
            // This rewrites mLoginUri itself, so the appended param stays for later calls, and the
            // urlHasQueryParam check keeps a second call from adding it again. Example: "/login"
            // becomes "/login?udid=U", and "/login?a=1" becomes "/login?a=1&udid=U".
            if (!UrlHelper.urlHasQueryParam(mLoginUri, PARAM_UDID) && UrlHelper.urlHasQuery(mLoginUri)) {
                mLoginUri += "&udid=" + udid;
            } else if (!UrlHelper.urlHasQueryParam(mLoginUri, PARAM_UDID)) {
                mLoginUri += "?udid=" + udid;
            }
        }
        // Same pattern for "eid", which carries the udid value.
        if (mSettingsModule.getApplicationSetting("login.loginrequest.appendeid", "false").equalsIgnoreCase("true")) {
            if (!UrlHelper.urlHasQueryParam(mLoginUri, PARAM_EID) && UrlHelper.urlHasQuery(mLoginUri)) {
                mLoginUri += "&eid=" + udid;
            } else if (!UrlHelper.urlHasQueryParam(mLoginUri, PARAM_EID)) {
                mLoginUri += "?eid=" + udid;
            }
        }

		String username = null;
        String password = null;

		// Credentials are URL-encoded before joining, so "&" or "=" in a password cannot split the
		// form fields; "a&b" is sent as "a%26b".
		try {
			username = URLEncoder.encode(pUsername, "UTF-8");
			password = URLEncoder.encode(pPassword, "UTF-8");
		} catch (UnsupportedEncodingException pE) {
			mLoginResult = new LoginResult("-1",
                    "Login-error: 'Could not encode credentials in UTF-8'.");

			return false;
		}

		// Produces "name=<user>&password=<pass>", used by both the GET query and the POST body.
		String requestString = PARAM_USERNAME
                .concat("=")
                .concat(username)
                .concat("&")
                .concat(PARAM_PASSWORD)
                .concat("=")
                .concat(password);

		// With "get" the credentials are appended to this request's URI, not to mLoginUri. With
		// any other value the udid is added to the form body instead.
		String requestUri = mLoginUri;
		if (mSettingsModule.getApplicationSetting("login.loginrequest.requestmethod", "post")
                .equalsIgnoreCase("get")) {
			// Picks the separator: "/login?udid=U" gets "&name=...", while "/login" gets
			// "?name=...".
			if (requestUri.contains("?")) {
				requestUri = requestUri.concat("&").concat(requestString);
			} else {
				requestUri = requestUri.concat("?").concat(requestString);
			}
		} else {
			// For POST the body becomes "name=...&password=...&udid=U". The udid is added here
			// even when it was already appended to the URI.
			requestString = requestString.concat("&").concat(PARAM_UDID).concat("=").concat(udid);
		}

		// Send request
		RequestBody postData = null;

		// The body is built only when the setting equals "post", ignoring case; otherwise postData
		// stays null and the request below is a GET.
		if (mSettingsModule.getApplicationSetting("login.loginrequest.requestmethod", "post")
                .equalsIgnoreCase("post")) {
			postData = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; " +
                    "charset=utf-8"), requestString);
		}

		// Do the actual request
		OkHttpClient client = new OkHttpClient();
		// A new OkHttpClient is created on each call. POST is used only when a body exists.
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder = requestBuilder.url(requestUri);

		if (postData != null) {
			requestBuilder = requestBuilder.post(postData);
		} else {
			requestBuilder = requestBuilder.get();
		}

		Request loginRequest = requestBuilder.build();

		Response loginResponse;

		try {
			// execute() blocks the calling thread until the response arrives; network failures
			// land in the IOException branch.
			loginResponse = client.newCall(loginRequest).execute();
		} catch (IOException pE) {
			mLoginResult = new LoginResult("-1", "Login error. Can't setup login-call: '"
                    + pE.getMessage() + "'.");

			return false;
		}

		// Any 4xx or 5xx code counts as failure and the body is closed; any other code goes on to
		// parsing.
		if (loginResponse.code() >= 400 && loginResponse.code() <= 599) {
			mLoginResult = new LoginResult("-1", "Login error: 'Server returned bad " +
                    "status code: " + loginResponse.code() + "'.");
			IOUtil.close(loginResponse.body());

			return false;
		}

		String result = null;

		try {
			// string() reads the whole body into memory at once.
			result = loginResponse.body().string();
		} catch (IOException pE) {
			mLoginResult = new LoginResult("-1", "Login error. Can't resolve response body: '"
                    + pE.getMessage() + "'.");

			return false;
		}

		// Parse the result
		mLoginResult = mLoginResponseHandler.handleResponse(this, result);

		// Success needs both the status code "0" and the exact, case-sensitive message "Success".
		// A result with code "0" but any other message returns false.
		return mLoginResult.getStatusCode().equals("0")  &&
			mLoginResult.getStatusMessage().equals("Success");
	}

	@Override
	public Boolean logout(String... pAdditional) {
		// Logout checks run in the order URI, udid, username.
		if (mLogoutUri == null || mLogoutUri.isEmpty()) {
			mLogoutResult = new LogoutResult("-1", "Logout error: 'Logout-URI is missing'.");

			return false;
		}

		// Unlike login, the fallback udid comes from pAdditional[1], because pAdditional[0] holds
		// the username.
		String udid = getUdid(mLogoutUri);
		if (udid == null && pAdditional != null && pAdditional.length > 1) {
			udid = pAdditional[1];
		}

		if (udid == null) {
			mLogoutResult = new LogoutResult("-1", "Logout error: 'No udid provided'.");

			return false;
		}

        // A username taken from the URI's "name" param is used as written and not re-encoded.
        String username = UrlHelper.getQueryParam(mLogoutUri, PARAM_USERNAME);

        // Fails only when neither the URI nor pAdditional supplies a name.
        if (username == null && (pAdditional == null || pAdditional.length == 0)) {
            mLogoutResult = new LogoutResult("-1", "Logout error: 'Username is missing'.");

            return false;
        }

        // A username passed as pAdditional[0] overrides one from the URI's "name" param; it is
        // url-encoded like the login credentials.
        if (pAdditional != null && pAdditional.length > 0) {
            try {
                username = URLEncoder.encode(pAdditional[0], "UTF-8");
            } catch (UnsupportedEncodingException pE) {
                mLogoutResult = new LogoutResult("-1", "Logout-error: 'Could not encode username in UTF-8'.");

                return false;
            }
        }

		String requestString = "";

		// The params are appended to this request's URI, not to mLogoutUri.
		String requestUri = mLogoutUri;
		if (mSettingsModule.getApplicationSetting("login.logoutrequest.requestmethod", "post")
                .equalsIgnoreCase("get")) {
			// Each param is appended with a trailing "&" and the last character is then cut off.
			// Example: "/logout" becomes "/logout?udid=U&name=N&" and then
			// "/logout?udid=U&name=N".
			if (UrlHelper.urlHasQuery(requestUri)) {
				requestUri += "&";
			} else {
				requestUri += "?";
			}

			// These checks skip params the logout URI already carries, so a "name" already in the
			// URI is not sent twice.
			if (!UrlHelper.urlHasQueryParam(requestUri, PARAM_UDID)) {
				requestUri += PARAM_UDID + "=" + udid + "&";
			}

			if (!UrlHelper.urlHasQueryParam(requestUri, PARAM_USERNAME)) {
				requestUri += PARAM_USERNAME + "=" + username + "&";
			}

			// If both params were already present, the only added character is the separator, and
			// it is the one removed here.
			requestUri = requestUri.substring(0, requestUri.length() - 1);
		} else {
			// For POST the URI is left unchanged and both params go into the form body, even if
			// the URI already has them.
			requestString = PARAM_UDID + "=" + udid + "&" + PARAM_USERNAME + "=" + username;
		}

		RequestBody postData = null;

		// Both this check and the branch above read the logout setting.
		if (mSettingsModule.getApplicationSetting("login.logoutrequest.requestmethod", "post")
                .equalsIgnoreCase("post") && requestString != null) {
			postData = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; " +
                    "charset=utf-8"), requestString);
		}

		// Do the actual request
		OkHttpClient client = new OkHttpClient();
		Request.Builder requestBuilder = new Request.Builder();
		// Same request flow as login: POST when a body exists, otherwise GET.
		requestBuilder = requestBuilder.url(requestUri);

		if (postData != null) {
			requestBuilder = requestBuilder.post(postData);
		} else {
			requestBuilder = requestBuilder.get();
		}

		Request logoutRequest = requestBuilder.build();

		Response logoutResponse;

		try {
			logoutResponse = client.newCall(logoutRequest).execute();
		} catch (IOException pE) {
			mLogoutResult = new LogoutResult("-1", "Logout error. Can't setup logout-call: '"
                    + pE.getMessage() + "'.");

			return false;
		}

		// Same 4xx/5xx rule as login, with the body closed before returning.
		if (logoutResponse.code() >= 400 && logoutResponse.code() <= 599) {
			mLogoutResult = new LogoutResult("-1", "Logout error: 'Server returned bad status " +
                    "code: " + logoutResponse.code() + "'.");
			IOUtil.close(logoutResponse.body());

			return false;
		}

		String result = null;

		try {
			result = logoutResponse.body().string();
		} catch (IOException pE) {
			mLogoutResult = new LogoutResult("-1", "Logout error. Can't resolve response body: '"
                    + pE.getMessage() + "'.");

			return false;
		}

		// Parse the result
		mLogoutResult = mLogoutResponseHandler.handleResponse(this, result);

		// Same success rule as login: code "0" and message "Success".
		return mLogoutResult.getStatusCode().equals("0") &&
			mLogoutResult.getStatusMessage().equals("Success");
	}

    /**
     * Tries to extract a udid from the query of @param `url`.<br>
     * If no udid query param is set, the udid is resolved from the settings.
     * @param url where udid may be added as query param.
     * @return udid
     */
    private String getUdid(String url) {

        // A udid in the URL query takes precedence over the stored "bkudid" setting, and null is
        // returned when neither exists.
        String udid = UrlHelper.getQueryParam(url, PARAM_UDID);
        if (udid == null) {

            udid = mSettingsModule.getSetting(ILoginModule.PARAM_SETTING_UDID, null);
        }

        return udid;
    }
}
