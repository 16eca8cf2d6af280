package de.syritia.blaetterkatalog.android.bkapp.ad.model;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.syritia.blaetterkatalog.android.bkapp.ad.controller.IAdModule;
import de.syritia.blaetterkatalog.android.bkapp.app.controller.BKApplication;
import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 
 * Service to load and parse the XML-Plist-File and broadcast the resulting POJO
 * to the Application-UI.
 * 
 * 
 * @class de.syritia.blaetterkatalog.android.bkapp.ad.model.AdPlistService
 * 
 */
public class AdPlistService extends IntentService {

	private static final String LOG_TAG = AdPlistService.class.getSimpleName();

	public AdPlistService() {
		super(AdPlistService.class.getName());
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String mySource = intent.getStringExtra("adplist_source");
		// startsWith("http") already matches "https". Any other value, including null, takes the
		// local path.
		if (mySource != null && !mySource.trim().isEmpty() && (mySource.startsWith("http") || mySource.startsWith("https"))) {
			Log.i(LOG_TAG, "Initiating Ad-Plist from remote resource: \'" + mySource + "\'.");
			createFromRemoteSource(mySource);
		} else {
			Log.i(LOG_TAG, "Initiating Ad-Plist from local resource: \'" + mySource + "\'.");
			// The local path broadcasts synchronously. The remote path broadcasts later from the
			// HTTP callback.
			AdPlist myResult = createFromLocalSource(mySource, true);
			broadcastResult(myResult);
		}
	}

	/**
	 * @param pLocalSource the local Ad-Plist-resource.
	 * @param pTestCache flag if the cache should be used or not.
	 * @return The parsed and populated AdPlist or null if none.
	 */
	private AdPlist createFromLocalSource(final String pLocalSource, boolean pTestCache) {
		// Recursion goes at most one level deep, because the cache lookup passes pTestCache false.
		// A null or blank source skips the file step and goes straight to the cache. The cache is
		// tried only when nothing was parsed and the application is a BKApplication with an ad
		// module.
		AdPlist myResult = null;
		//parse local ad-plist
		if (pLocalSource != null && !pLocalSource.trim().isEmpty()) {
			File myPlistFile = new File(pLocalSource);
			if (myPlistFile.exists()) {
				FileInputStream myStream = null;
				try {
					myStream = new FileInputStream(myPlistFile);
					myResult = createFromInputStream(myStream);
					if (myResult != null) {
						myResult.setLocal(true);
					}
				} catch (IOException e) {
					Log.e(LOG_TAG, "Error parsing Ad-Plist from local source: \'" + e.getMessage() + "\'.", e);
				} finally {
					IOUtil.close(myStream);
				}
			} else {
				Log.d(LOG_TAG, "Local Ad-Plist does not exist: " + pLocalSource);
			}
		}
		//if local-ad-plist could not be parsed (not found, outdated, ...)
		if (getApplication() instanceof BKApplication) {
			IAdModule myAdModule = ((BKApplication) getApplication()).getAppModule().provideAdModule();
			//try to use cache
			if (myAdModule != null && myResult == null && pTestCache) {
				myResult = createFromLocalSource(myAdModule.getAdPlistCachePath(), false);
			}
		}
		return myResult;
	}

	/**
	 * Load the XML-Plist-File and parse it into a {@link AdPlist}.
	 * 
	 * @param pRemoteSource the remote file-path.
	 * @return The parsed and populated AdPlist or null if none.
	 */
	private AdPlist createFromRemoteSource(final String pRemoteSource) {
		// The callback runs on an OkHttp thread and delivers its result through
		// onRemoteAdPlistLoaded, not through this return value.
		final AdPlist[] myResult = new AdPlist[1];
		if (pRemoteSource != null && !"".equals(pRemoteSource.trim())) {
			OkHttpClient myClient = new OkHttpClient();
			Request myRequest = new Request.Builder().url(pRemoteSource).get().build();
			myClient.newCall(myRequest).enqueue(new Callback() {
				@Override
				public void onFailure(Request pRequest, IOException pE) {
					Log.e(LOG_TAG, "IOException loading the Ad-Plist: \'" + pE.getMessage() + "\'.");
					// A network failure still broadcasts, using the local or cached plist, which
					// may be null.
					onRemoteAdPlistLoaded(null);
				}

				@Override
				public void onResponse(Response pResponse) throws IOException {
					AdPlist myResult = null;
					InputStream is = pResponse.body().byteStream();
					if (is != null) {
						try {
							myResult = createFromInputStream(is);
							if (myResult != null) {
								myResult.setLocal(false);
							}
						} finally {
							IOUtil.close(is);
						}
					}
					onRemoteAdPlistLoaded(myResult);
				}
			});
		} else {
			Log.i(LOG_TAG, "source path is empty");
		}
		return myResult[0];
	}

	/**
	 * Create a new instance of AdPlist given the resource by an InputStream.
	 * 
	 * @param is the InputStream to parse from.
	 * @return An AdPlist to hold the parsed data or null if parsing error occurred.
	 * @throws IOException If unable to parse the InputStream.
	 */
	private static AdPlist createFromInputStream(final InputStream is) throws IOException {
		AdPlist myResult;
		// A null stream yields null rather than an exception.
		if (is == null) {
			Log.w(LOG_TAG, "InputStream is null");
			myResult = null;
		} else {
			myResult = new AdPlist();
			try {
				// The root must be a dictionary and every other present key must hold a string. A
				// "version" is a string or an integer that parses as an int. Otherwise the
				// ClassCastException or NumberFormatException counts as a parse failure below.
				NSDictionary myRootDict = (NSDictionary) PropertyListParser.parse(is);
				if (myRootDict.containsKey("version")) {
					myResult.setVersion(Integer.parseInt(myRootDict.get("version").toString()));
				}
				if (myRootDict.containsKey("type")) {
					NSString myValue = (NSString) myRootDict.get("type");
					myResult.setType(myValue.getContent());
				}
				if (myRootDict.containsKey("link")) {
					NSString myValue = (NSString) myRootDict.get("link");
					myResult.setLink(myValue.getContent());
				}
				if (myRootDict.containsKey("ad-graphic")) {
					NSString myValue = (NSString) myRootDict.get("ad-graphic");
					myResult.setAdGraphic(myValue.getContent());
				}
				if (myRootDict.containsKey("url")) {
					NSString myValue = (NSString) myRootDict.get("url");
					myResult.setUrl(myValue.getContent());
				}
				if (myRootDict.containsKey("data")) {
					NSString myValue = (NSString) myRootDict.get("data");
					myResult.setData(myValue.getContent());
				}
			} catch (PropertyListFormatException e) {
				// Any parse failure drops the partly filled object, so callers see only null or a
				// complete parse.
				myResult = null;
				Log.e(LOG_TAG, "FormatException paring Ad-Plist: \'" + e.getMessage());
			} catch (ParseException e) {
				myResult = null;
				Log.e(LOG_TAG, "ParseException parsing Ad-Plist: \'" + e.getMessage());
			} catch (ParserConfigurationException e) {
				myResult = null;
				Log.e(LOG_TAG, "ParserConfigurationException parsing Ad-Plist: \'" + e.getMessage());
			} catch (SAXException e) {
				myResult = null;
				Log.e(LOG_TAG, "SAXException parsing Ad-Plist: \'" + e.getMessage());
			} catch (ClassCastException | NumberFormatException e) {
				myResult = null;
				Log.e(LOG_TAG, "Unexpected value in Ad-Plist: \'" + e.getMessage());
			}
		}
		return myResult;
	}

	/**
	 * Called when the remote ad-plist was loaded; broadcasts either the local or the remote
	 * variant, whichever has the newer version.
	 * 
	 * @param pRemotePlist the loaded remote ad-plist or null if loading failed.
	 */
	private void onRemoteAdPlistLoaded(AdPlist pRemotePlist) {
		// A null source makes createFromLocalSource read only the cache path of the ad module.
		AdPlist myLocalAdPlist = createFromLocalSource(null, true);
		if (pRemotePlist != null) {
			// Equal versions go to the local copy. For example, local 3 and remote 3 broadcast
			// local, while remote 4 broadcasts remote. With no local copy, the remote one is
			// always used.
			if (myLocalAdPlist != null && myLocalAdPlist.getVersion() >= pRemotePlist.getVersion()) {
				//use local
				broadcastResult(myLocalAdPlist);
			} else {
				//use remote
				broadcastResult(pRemotePlist);
			}
		} else {
			//use local
			broadcastResult(myLocalAdPlist);
		}
	}

	private void broadcastResult(AdPlist pResult) {
		// This action string must match the receiver's intent filter character for character.
		Intent resultIntent = new Intent("de.syritia.blaeterkatalog.android.adplist.received");
		resultIntent.putExtra("adplist_result", pResult);
		// With no active activity the broadcast is dropped. The activity serves only as the
		// Context for the app-wide LocalBroadcastManager. The extra may be null.
		if (getApplication() instanceof BKApplication && ((BKApplication) getApplication()).getActiveActivity() != null) {
			LocalBroadcastManager.getInstance(((BKApplication) getApplication()).getActiveActivity()).sendBroadcast(resultIntent);
		}
	}

}
