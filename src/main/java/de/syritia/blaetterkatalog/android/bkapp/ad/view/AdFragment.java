/*
 * Shows an ad web page in a WebView that sits under a progress overlay and has a close button.
 * View ids are looked up by resource name in onCreate. The views are found in onCreateView, wired
 * up in onViewCreated, and the page at mUrl is loaded in onActivityCreated. Each of these steps is
 * skipped once the inherited mHasError flag is set. A one-shot global layout listener sets the
 * WebView's height from its measured width, and it is registered again when the orientation
 * changes.
 */
package de.syritia.blaetterkatalog.android.bkapp.ad.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;
import de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment;
import de.syritia.blaetterkatalog.android.bkapp.app.view.BKAppWebview;

import org.velritor.nme.HaxeObject;

/**
 * 
 * Fragment with actual ad inside.
 * 
 * 
 * @class de.syritia.blaetterkatalog.android.bkapp.ad.view.AdFragment
 * 
 */
public class AdFragment extends AbstractAppFragment implements ViewTreeObserver.OnGlobalLayoutListener {

	private static final String LOG_TAG = AdFragment.class.getSimpleName();

	/**
	 * These names are resolved with getIdentifier against mPackageName rather than through R
	 * constants, so a renamed layout or id in the resources must be renamed here too.
	 */
	static final String VIEW_ID = "ad_fragment";
	static final String VIEW_OVERLAY_ID = "ad_fragment_webview_overlay";
	static final String VIEW_PROGRESSBAR_ID = "ad_fragment_webview_progressbar";
	static final String VIEW_WEBVIEWCONTAINER_ID = "ad_fragment_container";
	static final String VIEW_WEBVIEW_ID = "ad_fragment_webview";
	static final String VIEW_CLOSE_ID = "ad_fragment_button_close";

	private View mRootView;
	private ViewGroup mWebviewContainer;
	private ViewGroup mOverlayContainer;
	private ProgressBar mProgressbar;
	private BKAppWebview mWebview;
	private ImageButton mClose;

	/**
	 * Each id stays 0 when its resource name is not found, which is why every later lookup checks
	 * for a value above 0.
	 */
	private int mViewId;
	private int mOverlayId;
	private int mProgressbarId;
	private int mWebviewContainerId;
	private int mWebviewId;
	private int mCloseId;

	private String mUrl;
	private HaxeObject mHxCallback;

	/**
	 * Set in onActivityCreated and compared in onConfigurationChanged, so the height is
	 * recalculated only when the orientation really changes.
	 */
	private int mCurrentOrientation;

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// When the error flag is already set, every id stays 0, so onCreateView inflates nothing
		// and sets the flag again.
		if (!mHasError) {
			mViewId = getResources().getIdentifier(VIEW_ID, "layout", mPackageName);
			mOverlayId = getResources().getIdentifier(VIEW_OVERLAY_ID, "id", mPackageName);
			mProgressbarId = getResources().getIdentifier(VIEW_PROGRESSBAR_ID, "id", mPackageName);
			mWebviewContainerId = getResources().getIdentifier(VIEW_WEBVIEWCONTAINER_ID, "id", mPackageName);
			mWebviewId = getResources().getIdentifier(VIEW_WEBVIEW_ID, "id", mPackageName);
			mCloseId = getResources().getIdentifier(VIEW_CLOSE_ID, "id", mPackageName);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A missing layout leaves mRootView null, so the error flag is set and the fragment
		// returns no view.
		if (mViewId > 0) {
			mRootView = inflater.inflate(mViewId, container, false);
		}
		if (mRootView == null) {
			Log.e(LOG_TAG, "Could not find view by id.");
			mHasError = true;
		} else {
			// A view is kept only if it exists and has the expected type; otherwise its field
			// stays null and later code that needs it is skipped.
			if (mOverlayId > 0 && mRootView.findViewById(mOverlayId) instanceof ViewGroup) {
				mOverlayContainer = (ViewGroup) mRootView.findViewById(mOverlayId);
			}
			if (mProgressbarId > 0 && mRootView.findViewById(mProgressbarId) instanceof ProgressBar) {
				mProgressbar = (ProgressBar) mRootView.findViewById(mProgressbarId);
			}
			if (mWebviewContainerId > 0 && mRootView.findViewById(mWebviewContainerId) instanceof ViewGroup) {
				mWebviewContainer = (ViewGroup) mRootView.findViewById(mWebviewContainerId);
			}
			if (mWebviewId > 0 && mRootView.findViewById(mWebviewId) instanceof BKAppWebview) {
				mWebview = (BKAppWebview) mRootView.findViewById(mWebviewId);
			}
			if (mCloseId > 0 && mRootView.findViewById(mCloseId) instanceof ImageButton) {
				mClose = (ImageButton) mRootView.findViewById(mCloseId);
			}
		}
		return mRootView;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.view.ViewTreeObserver$OnGlobalLayoutListener#onGlobalLayout()
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onGlobalLayout() {
		if (mWebview != null) {
			Log.d(LOG_TAG, "onGlobalLayout()");
			//set the webview's height to its width divided by 4.8 (rounded)
			mWebview.getLayoutParams().height = (int) ((((double) mWebview.getMeasuredWidth()) / 4.80D) + 0.5D);
			mWebview.requestLayout();
			if (mWebviewContainer != null) {
				mWebviewContainer.requestLayout();
			}
		}
		if (mRootView != null) {
			// The listener is removed after the first pass because setting the height causes
			// another layout, which would otherwise call this method again.
			mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (!mHasError) {
			if (mRootView != null) {
				// The height is set on the first layout pass, when the WebView's measured width is
				// known.
				mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
			}
			// Both clients are installed only when the overlay exists, because the progress
			// callback uses it without a null check.
			if (mWebview != null && mOverlayContainer != null) {
				mWebview.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						// At 100 the overlay is hidden and the page shown. Below 100 the page
						// stays invisible behind the overlay, but only when a progress bar exists.
						if (newProgress == 100) {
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
				mWebview.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Returning true stops the WebView from loading the URL itself.
						boolean myHandled = true;
						Uri myUri = Uri.parse(url);
						if (myUri.getScheme().equals("inapp")) {
							//handle in-app-product-purchase of a existing/known product
							if (myUri.getAuthority().indexOf("purchase") >= 0) {
								if (myUri.getAuthority().indexOf(":") >= 0) {
									String[] myParts = myUri.getAuthority().split(":");
									Log.i(LOG_TAG, "Opening purchase for identifier: \'" + myParts[1] + "\'.");
									if (mHxCallback != null) {
									}
								} else {
									Log.i(LOG_TAG, "Opening subscription link");
									if (mHxCallback != null) {
										mHxCallback.call0("openSubscriptionMenu");
									}
								}
							}
							//close popup after in-app-tracking
							removeFromParent(true);
						} else if (myUri.getScheme().equals("http") || myUri.getScheme().equals("https")) {
							//open all external http-links in separate browser-window
							Log.i(LOG_TAG, "Opening http link.");
							// External web links open in another app through ACTION_VIEW, and the
							// ad then closes.
							startActivity(new Intent(Intent.ACTION_VIEW, myUri));
							//close popup after external-http-link-tracking
							removeFromParent(true);
						} else {
							// Any other scheme is logged and loaded in this same WebView.
							myHandled = false;
							Log.w(LOG_TAG, "Unhandled webview-url: \'" + url + "\'.");
							view.loadUrl(url);
						}
						return myHandled;
					}
				});
				mWebview.getSettings().setJavaScriptEnabled(true);
				mWebview.setVerticalScrollBarEnabled(false);
				mWebview.getSettings().setUseWideViewPort(false);
			}
			if (mClose != null) {
				mClose.setOnClickListener(new View.OnClickListener() {
					/**
					 * (non-Javadoc)
					 * 
					 * @see android.view.View.OnClickListener#onClick(android.view.View)
					 */
					@Override
					public void onClick(View v) {
						removeFromParent(true);
					}
				});
			}
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!mHasError) {
			if (mWebview != null && mUrl != null && !mUrl.isEmpty()) {
				mWebview.loadUrl(mUrl);
			}
			// This is the starting point for the orientation comparison in onConfigurationChanged.
			mCurrentOrientation = getResources().getConfiguration().orientation;
		}
	}

	/**
	 * Methode loadet die Webview neu, um wieder das komplette Bild zu bekommen
	 */
	public void reload() {
		// Without a WebView this does nothing. With an empty URL it only stops the current load.
		if (mWebview != null) {
			mWebview.stopLoading();
			if (mUrl != null && !mUrl.isEmpty()) {
				mWebview.loadUrl(null);
				mWebview.loadUrl(mUrl);
			}
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment#validateArguments()
	 */
	@Override
	protected void validateArguments() throws InvalidFragmentArgumentsException {
	}

	/**
	 * A URL set before onActivityCreated is loaded at once; a URL set later is shown only after
	 * reload().
	 */
	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String pUrl) {
		mUrl = pUrl;
	}

	public HaxeObject getHxCallback() {
		return mHxCallback;
	}

	/**
	 * The callback is used for inapp purchase links. When it is null those links only close the
	 * fragment.
	 */
	public void setHxCallback(HaxeObject pHxCallback) {
		mHxCallback = pHxCallback;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The listener is added again so the height is calculated once more from the width after
		// rotation.
		if (newConfig.orientation != mCurrentOrientation) {
			mCurrentOrientation = newConfig.orientation;
			if (mRootView != null) {
				mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
			}
		}
	}
}
