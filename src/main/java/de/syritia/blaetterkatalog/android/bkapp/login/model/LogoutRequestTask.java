package de.syritia.blaetterkatalog.android.bkapp.login.model;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.IOException;

/**
 * Asynchronous task to communicate with the webservices logout-interface.
 */
class LogoutRequestTask extends AsyncTask<String, Integer, String>
{
	/** String a log-messages from this class may be identified with. */
	private static final String LOG_TAG = LogoutRequestTask.class.getSimpleName();
	/** Handler of the request, see {@link #LogoutRequestTask(AbstractLoginHandler, ISettingsModule)}. */
	private final AbstractLoginHandler mLoginHandler;
	/** Helper to get properties from the application-settings. */
	private final ISettingsModule mSettingsModule;

	/**
	 * Constuctor of the logoutRequest-task.
	 * 
	 * @param pLoginHandler Handler of the logout-failures ({@link AbstractLoginHandler}).
	 * @param pSettingsModule Helper to access the application-settings, e. g. the logout-request method
	 *			('post', 'get').
	 */
	public LogoutRequestTask(final AbstractLoginHandler pLoginHandler, final ISettingsModule pSettingsModule)
	{
		mLoginHandler = pLoginHandler;
		mSettingsModule = pSettingsModule;
	}

	@Override
	protected String doInBackground(final String... pParams)
	{
		String responseString = null;
		RequestBody postBody = null;

		try
		{
			if (pParams != null && pParams.length > 0 && pParams[0] != null)
			{
				if (mSettingsModule.getApplicationSetting("login.logoutrequest.requestmethod", "post").equalsIgnoreCase("post")
					&& pParams.length > 1 && pParams[1] != null)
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

				final Request logoutRequest = requestBuilder.build();

				final Response logoutResponse = client.newCall(logoutRequest).execute();

				if (logoutResponse.code() >= 400 && logoutResponse.code() <= 599)
				{
					mLoginHandler.handleLogoutFailure("-1", "Login error: '" + "Server returned bad status code: " + logoutResponse.code() + "'.");
					IOUtil.close(logoutResponse.body());
				}
				else
				{
					responseString = logoutResponse.body().string();
				}
			}
			else
			{
				Log.e(LOG_TAG, "Logout error: 'Missing logout-url.");
			}
		}
		catch (final IOException pE)
		{
			mLoginHandler.handleLogoutFailure("-1", "Logout error: 'Error in http-request: " + pE.getMessage() + "'.");
		}

		return responseString;
	}
}
