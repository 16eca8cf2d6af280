/*
 * Loads a properties asset once per process through a lazily created singleton and serves string
 * lookups from it. The first getInstance call with a non-null context reads the asset, and later
 * calls return that same instance whatever context they pass.
 */
package org.velritor.nme;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ApplicationProperties {
	private static final String LOG_TAG = ApplicationProperties.class.getSimpleName();
	/**
	 * Stays null until getInstance receives a non-null context.
	 */
	private static ApplicationProperties cInstance = null;
	private Properties _bkProperties;
	
	private ApplicationProperties(Context context) {
		try {
			AssetManager assetManager = context.getAssets();
			
			_bkProperties = new Properties();
			InputStream myAsset = assetManager.open("assets_bauer_relaunch_bk_properties");
			try {
				_bkProperties.load(myAsset);
			} finally {
				myAsset.close();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Couldn't load/read bk.properties.");
		}
	}

	public static ApplicationProperties getInstance(final Context context) {
		if (cInstance == null && context != null)
			cInstance = new ApplicationProperties(context);
			
		return cInstance;
	}
	
	public String getProperty(final String key) {
		String property = null;
		
		if (_bkProperties != null)
			property = _bkProperties.getProperty(key, "");
		else
			Log.e(LOG_TAG, "Trying to access property while bk.properties have not been initialized correctly.");
			
		return property;
	}

}
