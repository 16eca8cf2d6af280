/*
 * Logs a user in synchronously against the configured login URL by URL-encoding name and password
 * and sending them either as a form body or as query parameters, depending on the request-method
 * setting. A readable response is passed to the XML login response handler. Each outcome is stored
 * in the inherited login result field and summed up as the returned Boolean. Logout sends no
 * request and only records success. The constructor installs the XML login and logout response
 * handlers that those inherited fields hold.
 */
package de.syritia.blaetterkatalog.android.bkapp.login.model;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Handler of the login process with the (BKBO) shelfmanager interface using xml-responses only.
 *
 */
public class ShelfmanagerLoginHandler extends AbstractLoginHandler
{
	/** Class specific log-identifier. */
	private static final String LOG_TAG = ShelfmanagerLoginHandler.class.getSimpleName();
	/** Name of the post-parameter for the login credentials: username. */
	private static final String PARAM_USERNAME	= "name";
	/** Name of the post-parameter for the login credentials: password. */
	private static final String PARAM_PASSWORD	= "password";
	
	/** Helper to access the application-settings. */
	private final ISettingsModule mSettingsModule;
	
	/**
	 * Constructor for an shelfmanager-loginHandler.
	 * @param pSettingsModule Helper to access the application-settings, e. g. the login-request method
	 *			('post', 'get').
	 */
	public ShelfmanagerLoginHandler(final ISettingsModule pSettingsModule)
	{
		super();

		mSettingsModule = pSettingsModule;
		
		// login reads this handler to parse the response body, so it has to be set here before any
		// login call.
		mLoginResponseHandler = new LoginXmlResponseHandler();
		mLogoutResponseHandler = new LogoutXmlResponseHandler();
	}

	@Override
	public Boolean login(final String pUsername, final String pPassword, final String... pAdditional)
	{
		// Every path that reaches the final return overwrites this value, so the initial true is
		// never returned by itself.
		boolean loggedIn = true;

		if (mLoginUri != null && !mLoginUri.isEmpty())
		{
			if (pUsername != null && !pUsername.isEmpty())
			{
				// An empty password is accepted and only null is rejected, whereas the username
				// must also be non-empty.
				if (pPassword != null)
				{
					/** String of the encoded parameters (must be url-encoded!). */
					String encodedParamString;
					try
					{
						// URLEncoder applies form encoding, so "a b" becomes "a+b" and "&" becomes
						// "%26", and the credentials cannot split the parameter string.
						encodedParamString = PARAM_USERNAME + "=" + URLEncoder.encode(pUsername, "UTF-8")
												+ "&" + PARAM_PASSWORD + "=" + URLEncoder.encode(pPassword, "UTF-8");
					}
					catch (final UnsupportedEncodingException pUeE)
					{
						mLoginResult = new LoginResult("-1", "Login-error: 'Could not encode credentials in UTF-8'.");
						return false;
					}
					
					String requestUri = mLoginUri;
					// The setting defaults to "post" and is compared case-insensitively. A value
					// that is neither "get" nor "post" adds nothing to the URL, builds no body,
					// and ends in a plain GET.
					if (mSettingsModule.getApplicationSetting("login.loginrequest.requestmethod", "post")
									.equalsIgnoreCase("get"))
					{
						// for get-requests: add the post-information to this request's url
						if (requestUri.contains("?"))
						{
							requestUri = requestUri + "&" + encodedParamString;
						}
						else
						{
							requestUri = requestUri + "?" + encodedParamString;
						}
					}
					RequestBody postBody = null;
					if (mSettingsModule.getApplicationSetting("login.loginrequest.requestmethod", "post")
							.equalsIgnoreCase("post"))
					{
						// for post-requests: add the post-information to the request-body
						postBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), encodedParamString);
					}
					
					final OkHttpClient client = new OkHttpClient();

					Request.Builder requestBuilder = new Request.Builder();
					requestBuilder = requestBuilder.url(requestUri);
					if (postBody != null)
					{
						requestBuilder = requestBuilder.post(postBody);
					}
					else
					{
						requestBuilder = requestBuilder.get();
					}

					final Request loginRequest = requestBuilder.build();

					Response loginResponse;
					try
					{
						loginResponse = client.newCall(loginRequest).execute();
					}
					catch (final IOException pIOE1)
					{
						mLoginResult = new LoginResult("-1", "Login error. Can't setup login-call: '" + pIOE1.getMessage() + "'.");
						return false;
					}

					String result;
					// Only status codes 400 to 599 count as transport failure. For any other code,
					// the body is read and parsed.
					if (loginResponse.code() >= 400 && loginResponse.code() <= 599)
					{
						mLoginResult = new LoginResult("-1", "Login error: '" + "Server returned bad status code: " + loginResponse.code() + "'.");
						// On this path the body is never read, so it is closed here to release the
						// response.
						IOUtil.close(loginResponse.body());
						loggedIn = false;
					} else
					{
						try
						{
							result = loginResponse.body().string();
						}
						catch (final IOException pIoe)
						{
							mLoginResult = new LoginResult("-1", "Login error. Can't resolve response body: '" + pIoe.getMessage() + "'.");
							return false;
						}

						mLoginResult = mLoginResponseHandler.handleResponse(this, result);
						// Success requires both the exact code "0" and the message "Success".
						// LoginXmlResponseHandler returns these only when the response has no
						// /root/error node.
						loggedIn = mLoginResult.getStatusCode().equals("0") && mLoginResult.getStatusMessage().equals("Success");

					}
				}
				else
				{
					loggedIn = false;
					mLoginResult = new LoginResult("-1", "Login error: 'No password provided.'");
				}
			}
			else
			{
				loggedIn = false;
				mLoginResult = new LoginResult("-1", "Login error: 'No username provided.'");
			}
		}
		else
		{
			loggedIn = false;
			mLoginResult = new LoginResult("-1", "Login error: 'No loginUri provided.'");
		}

		return loggedIn;
	}

	@Override
	public Boolean logout(String... pAdditional)
	{
		// No request is sent and pAdditional is ignored, so logout always reports success.
		mLogoutResult = new LogoutResult("0", "Success");
		
		return true;
	}
}
