/*
 * Loads an issue off the main thread. doInBackground passes only the first url to
 * ArticleListReader.loadArticles and always hands back a non-null Issue, which is empty when no
 * url was given or loading failed.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview.model;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Load articles async.
 *
 */
public class DownloadXmlTask extends AsyncTask<String, Void, Issue> {

    @Override
    protected Issue doInBackground(String... urls) {
        Issue result = null;

        try {
            if (urls != null && urls.length > 0) {
                ArticleListReader reader = new ArticleListReader();
                result = reader.loadArticles(urls[0]);
            }
        } catch (Exception e) {
            Log.e("ArticleList", "", e);
        }

        // Never return null, fall back to an empty issue
        result = (result != null) ? result : new Issue();

        return result;
    }

}
