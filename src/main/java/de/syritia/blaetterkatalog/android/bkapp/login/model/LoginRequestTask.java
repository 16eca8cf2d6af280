package de.syritia.blaetterkatalog.android.bkapp.login.model;

import android.os.AsyncTask;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.IOException;

/**
 * Asynchronous task to communicate with the webservices login-interface.
 */
class LoginRequestTask extends AsyncTask<String, Integer, String>
{
	/** Handler of the request, see {@link #LoginRequestTask(AbstractLoginHandler, ISettingsModule)}. */
	private final AbstractLoginHandler mLoginHandler;
	/** Helper to get properties from the application-settings. */
	private final ISettingsModule mSettingsModule;

	/**
	 * Constuctor of the loginRequest-task.
	 * 
	 * @param pLoginHandler Handler of the login-failures ({@link AbstractLoginHandler}).
	 * @param pSettingsModule Helper to access the application-settings, e. g. the login-request method
	 *			('post', 'get').
	 */
	public LoginRequestTask(final AbstractLoginHandler pLoginHandler, final ISettingsModule pSettingsModule)
	{
		mSettingsModule = pSettingsModule;
		
		mLoginHandler = pLoginHandler;
	}

	@Override
	protected String doInBackground(final String... pParams)
	{
		String responseString = null;
		RequestBody postBody = null;
		try
		{
			if (mSettingsModule.getApplicationSetting("login.loginrequest.requestmethod", "post").equalsIgnoreCase("post"))
			{
				// for post-requests: add the post-information to the request-body
				postBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), pParams[1]);
			}

			final OkHttpClient client = new OkHttpClient();

			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder = requestBuilder.url(pParams[0]);
			if (postBody != null)
			{
				requestBuilder = requestBuilder.post(postBody);
			}
			else
			{
				requestBuilder = requestBuilder.get();
			}

			final Request loginRequest = requestBuilder.build();

			final Response loginResponse = client.newCall(loginRequest).execute();

			if (loginResponse.code() >= 400 && loginResponse.code() <= 599)
			{
				mLoginHandler.handleLoginFailure("-1", "Login error: '" + "Server returned bad status code: " + loginResponse.code() + "'.");
				IOUtil.close(loginResponse.body());
			}
			else
			{
				responseString = loginResponse.body().string();
			}
		}
		catch (final IOException pE)
		{
			mLoginHandler.handleLoginFailure("-1", "Login error: 'Error in http-request: " + pE.getMessage() + "'.");
		}

		return responseString;
	}
}
