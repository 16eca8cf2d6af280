/*
 * Shows one article of the pager as a web page whose URL comes from the ARG_URL argument. onCreate
 * resolves view ids by name and prepares the URL through setup, which appends a device id from the
 * settings module to http(s) URLs or falls back to "about:blank". onCreateView finds the progress
 * bar, overlay, webview and debug text view, and onActivityCreated loads the prepared URL. While a
 * page loads, the overlay with progress bar is shown and the webview hidden; at 100 percent this
 * flips back. The parent fragment reaches the webview through getWebview to apply text sizes.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.BKApplication;
import de.syritia.blaetterkatalog.android.bkapp.app.view.BKAppWebview;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;

public class ArticleViewSlideFragment extends Fragment {

    /**
     * Argument keys; only ARG_URL is read here.
     */
    public static final String ARG_URL        = "arg_slidefragment_url";
    public static final String ARG_ARTICLE_ID = "arg_slidefragment_articleid";

    /**
     * Resource names, resolved to ids in onCreate against the activity's package.
     */
    static final String VIEW_ID                 = "articleview_slidefragment";
    static final String PROGRESS_ID             = "articleview_slidefragment_progress";
    static final String OVERLAY_ID              = "articleview_slidefragment_overlay";
    public static final String WEBVIEW_ID       = "articleview_slidefragment_webview";

    static final String LOG_TAG = ArticleViewSlideFragment.class.getSimpleName();

    private ProgressBar     mProgressbar;
    private ViewGroup       mOverlayContainer;
    private String          mArticleUrl;
    private BKAppWebview    mWebview;
    private TextView        mTextView;

    private View                mView;
    private int                 mViewId;
    private int                 mWebviewId;
    private int                 mProgressbarId;
    private int                 mOverlayContainerId;
    private int                 mTextViewId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // find view-ids
        mViewId = getResources().getIdentifier( VIEW_ID,     "layout", getActivity().getPackageName());
        // A missing resource resolves to 0, and onCreateView skips any view whose id is 0.
        mWebviewId = getResources().getIdentifier( WEBVIEW_ID, "id",   getActivity().getPackageName());
        mProgressbarId = getResources().getIdentifier( PROGRESS_ID, "id",   getActivity().getPackageName());
        mOverlayContainerId = getResources().getIdentifier( OVERLAY_ID, "id",   getActivity().getPackageName());
        mTextViewId = getResources().getIdentifier("articleview_slidefragment_debug", "id", getActivity().getPackageName());

        // get url
        mArticleUrl = getArguments().getString(ARG_URL);

        // prepare article-url
        setup();
    }

    private void setup() {
        // setup default view-values or load url
        ISettingsModule mySettingsModule = null;
        // The device id comes from the settings module, so without a BKApplication the URL is
        // replaced by "about:blank".
        if (getActivity() != null && getActivity().getApplication() instanceof BKApplication) {
            mySettingsModule = ((BKApplication) getActivity().getApplication()).getAppModule().provideSettingsModule();
        }
        if (mArticleUrl != null && mySettingsModule != null) {
            // An empty URL becomes "about:blank", which then skips the device-id append.
            mArticleUrl = (mArticleUrl.isEmpty() == false) ? mArticleUrl : "about:blank";

            // The id is appended with "&", so the URL is expected to already carry a query string.
            if ((mArticleUrl.equals("about:blank") == false && mArticleUrl.startsWith("http://")) || mArticleUrl.startsWith("https://")) {
                String uuid = mySettingsModule.getSetting("bkudid", "irgendeineudid");
                mArticleUrl = mArticleUrl.concat("&udid=" + uuid);
            }
        } else {
            mArticleUrl = "about:blank";
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // setup() appends to the url, so it starts again from the given one.
        mArticleUrl = getArguments().getString(ARG_URL);
        // Re-reading the argument each time keeps repeated setup calls from adding the device id
        // more than once.
        setup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mViewId > 0) {
            mView = inflater.inflate(mViewId, container, false);
        }

        // With no layout id, mView stays null and every lookup below is skipped, so the webview is
        // never created and nothing loads.
        if (mView == null) {
            Log.e(LOG_TAG, "Error creating view.");
        }

        if (mView != null && mProgressbarId > 0) {
            View tmpView = mView.findViewById(mProgressbarId);
            // Each view is kept only if it has the expected type; otherwise the field stays null
            // and later code skips it.
            if (tmpView instanceof  ProgressBar) {
                mProgressbar = (ProgressBar) tmpView;
            }
        }

        if (mView != null && mOverlayContainerId > 0) {
            View tmpView = mView.findViewById(mOverlayContainerId);
            if (tmpView instanceof  ViewGroup) {
                mOverlayContainer = (ViewGroup) tmpView;
            }
        }

        if (mView != null && mWebviewId > 0) {
            View tmpView = mView.findViewById(mWebviewId);
            if (tmpView instanceof BKAppWebview) {
                // webview
                mWebview = (BKAppWebview) tmpView;
            }

            // setup default webview-values etc.
            setupWebview(mWebview);
        }

        if (mView != null && mTextViewId > 0) {
            View tmpView = mView.findViewById(mTextViewId);
            if (tmpView instanceof TextView) {
                // textview
                mTextView = (TextView) tmpView;
            }
        }

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The debug text view, if the layout has one, shows the final URL including the appended
        // device id.
        if (mTextView != null) {
            Log.d(LOG_TAG, "Setting text: '" + mArticleUrl + "'.");
            mTextView.setText(mArticleUrl);
        }

        // load url
        if (mArticleUrl != null && mWebview != null) {
            // Loading waits until the activity is created, when the URL has been prepared and the
            // webview exists.
            mWebview.loadUrl(mArticleUrl);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebview != null) {
            // Stops any load still running when the fragment is destroyed.
            mWebview.stopLoading();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebview(WebView pWebView) {
        if (pWebView != null) {
            // enable javascript
            pWebView.getSettings().setJavaScriptEnabled(true);

            // setup callback for progress-changed
            pWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // At 100 percent the overlay is hidden and the page shown; below that the
                    // overlay is shown and the webview hidden, so the page only appears once fully
                    // loaded. Nothing changes when there is no progress bar.
                    if (newProgress == 100 && mProgressbar != null) {
                        mOverlayContainer.setVisibility(View.GONE);
                        view.setVisibility(View.VISIBLE);
                    } else if (mProgressbar != null) {
                        if (mOverlayContainer.getVisibility() == View.GONE) {
                            mOverlayContainer.setVisibility(View.VISIBLE);
                        }
                        mProgressbar.setProgress(newProgress);
                        view.setVisibility(View.INVISIBLE);
                    }
                    super.onProgressChanged(view, newProgress);
                }
            });

            // keep the touch x-position fixed so the webview doesn't scroll horizontally
            pWebView.setOnTouchListener(new View.OnTouchListener() {
                // X position of the last ACTION_DOWN, used to pin later events of the same
                // gesture.
                private float downX;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            this.downX = motionEvent.getX();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_CANCEL:
                            // Replacing the x with the down position leaves only vertical
                            // movement, so the webview can't scroll sideways.
                            motionEvent.setLocation(this.downX, motionEvent.getY());
                            break;
                        default:
                            break;
                    }
                    // Returning false lets the webview still handle the (changed) event itself.
                    return false;
                }
            });

        }
    }

    /**
     * May return null before onCreateView or when the layout has no matching webview; callers such
     * as applyTextSizeOnWebview check for that.
     */
    public BKAppWebview getWebview() {
        return mWebview;
    }
}
