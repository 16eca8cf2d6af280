package de.syritia.blaetterkatalog.android.bkapp.login.model;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous http-request-task, that communicates with a permission-interface (BKBO).
 * Expects the first element of the params-argument in
 * {@link #doInBackground(String...)} to be the url to perform the call to. The
 * second option is expected to be a string representation of the unique device id.
 * The optional third and fourth elements are the groupId and the pf-parameter.
 *
 */
public class PermissionRequestTask extends AsyncTask<String, Integer, List<BkboPermission>>
{
	/** Class specific log-identifier. */
	private static final String LOG_TAG = PermissionRequestTask.class.getSimpleName();
	/** Media-type to use for posting (needed as construction parameter for the request-body). */
	private static final MediaType MEDIA_TYPE_XWWWFORMURLENCODED = MediaType.parse(
			"application/x-www-form-urlencoded; charset=utf-8");
	/** Client to perform http-requests. */
	private final OkHttpClient mHttpClient = new OkHttpClient();

	@Override
	protected List<BkboPermission> doInBackground(final String... pParams)
	{
		List<BkboPermission> myBkboPermissions = null;
		if (pParams != null && pParams.length >= 2)
		{
			// build request-body
			String postBody = "udid=" + pParams[1];

			// if given: add the groupId-parameter
			if (pParams.length >= 3 && pParams[2] != null)
			{
				postBody = postBody.concat("&groupId=" + pParams[2]);
			}
			
			// if given: add group pf
			if (pParams.length >= 4 && pParams[3] != null)
			{
				postBody = postBody.concat("&pf=" + pParams[3]);
			}
			
			// set up the request that is passed to the okhttp-client
			final Request myPostRequest = new Request.Builder()
						.url(pParams[0])
							.post(RequestBody.create(MEDIA_TYPE_XWWWFORMURLENCODED, postBody))
							.build();
			try
			{
				final Response myResponse = mHttpClient.newCall(myPostRequest).execute();
				
				if (!myResponse.isSuccessful())
				{
					IOUtil.close(myResponse.body());
					throw new IOException("Request was not successful: '"
							+ myResponse.message()
							+ "'. Code: '" + myResponse.code() + "'.");
				}
				else
				{
					// build permissions-object from responsebody (if successful)
					myBkboPermissions = new ArrayList<>();
					final JSONObject myJSONObject = new JSONObject(myResponse.body().string());
					if (myJSONObject.has("groups"))
					{
						final JSONArray myJSONArray = myJSONObject.getJSONArray("groups");
						for (int i = 0; i < myJSONArray.length(); i++)
						{
							final JSONObject myChildObject = myJSONArray.getJSONObject(i);
							final BkboPermission myNewPermission = new BkboPermission();
							if (myChildObject.has("group_id"))
							{
								myNewPermission.setGroupId(myChildObject.getLong("group_id"));
							}
							if (myChildObject.has("name"))
							{
								myNewPermission.setName(myChildObject.getString("name"));
							}
							if (myChildObject.has("description"))
							{
								myNewPermission.setDescription(myChildObject.getString("description"));
							}
							if (myChildObject.has("permission_type"))
							{
								myNewPermission.setPermissionType(myChildObject.getString("permission_type"));
							}
							if (myChildObject.has("nof_permitted_issues"))
							{
								myNewPermission.setNofPermittedIssues(myChildObject.getInt("nof_permitted_issues"));
							}
							
							myBkboPermissions.add(myNewPermission);
						}
					}
				}
			}
			catch (final IOException pIoE)
			{
				// error in permission-request
				Log.e(LOG_TAG, "Error performing post-request to permission-interface: '" + pIoE.getMessage() + "'.");
				myBkboPermissions = null; 
			}
			catch (final JSONException pJE)
			{
				// error in json-parsing
				Log.e(LOG_TAG, "Error performing post-request to permission-interface;`: 'Could not parse JSON: " + pJE.getMessage() + "'.");
				myBkboPermissions = null;
			}
		}
		return myBkboPermissions;
	}
}
