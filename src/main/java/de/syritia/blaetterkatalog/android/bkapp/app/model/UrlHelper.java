/*
 * Static helpers that read the query part of a URL string. A string that java.net.URL rejects is
 * logged and treated as having no query or parameter. getQueryParam matches the raw string with a
 * regex instead of parsing the query, so values come back undecoded.
 */
package de.syritia.blaetterkatalog.android.bkapp.app.model;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlHelper {
    private static final String LOG_TAG = "UrlHelper";

    private static final String PARAM_PATTERN = "^.*?(?:\\?|&)%s=(.*?)(?:[&#].*)?$";

    public static boolean urlHasQuery(String pUrl) {
        return getQueryString(pUrl) != null;
    }

    public static boolean urlHasQueryParam(String pUrl, String pQueryParam) {
        return getQueryParam(pUrl, pQueryParam) != null;
    }

    public static String getQueryParam(String pUrl, String pQueryParam) {
        String mResult = null;
        URL mTmpUrl = getURL(pUrl);
        if (mTmpUrl != null) {
            Pattern myPattern = Pattern.compile(PARAM_PATTERN.replace("%s", Pattern.quote(pQueryParam)));
            Matcher myMatcher = myPattern.matcher(pUrl);
            if (myMatcher.find()) {
                mResult = myMatcher.group(1);
            }
        }
        return mResult;
    }

    public static String getQueryString(String pUrl) {
        String mResult = null;
        URL mTmpUrl = getURL(pUrl);
        if (mTmpUrl != null) {
            mResult = mTmpUrl.getQuery();
        }

        return mResult;
    }

    private static URL getURL(String pUrl) {
        URL mResult = null;

        try {
            mResult = new URL(pUrl);
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "URL: \'" + pUrl + "\' is invalid.", e);
        }

        return mResult;
    }


}
