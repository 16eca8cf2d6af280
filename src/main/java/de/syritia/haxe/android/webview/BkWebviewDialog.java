package de.syritia.haxe.android.webview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrolio.au.motorhome.R;

public class BkWebviewDialog extends Dialog implements android.view.View.OnClickListener {

	private static final String LOG_TAG = "BkWebviewDialog";

	private final Context mParentContext;
	/**
	 * Lets the anonymous WebViewClient dismiss this dialog; inside the client, this refers to the
	 * client itself.
	 */
	private final BkWebviewDialog mSelfReference = this;

	/**
	 * Last URL requested, kept even when loading is refused; setBkWebviewUrl compares against it.
	 */
	private String bkWebviewUrl;

	private WebView bkWebview;

	/**
	 * X coordinate of the latest touch-down, reused for every later move, up and cancel event of
	 * that gesture.
	 */
	private float downX=0;

	public BkWebviewDialog(Context ctx, int theme) {
		super(ctx, theme);

		mParentContext = ctx;
	}

	/**
	 * Dismisses the dialog instead of loading when the URL is null or empty, or when onCreate has
	 * not yet run and bkWebview is still null. BkWebviewInterface calls this from onShow, after
	 * the view exists.
	 */
	public void triggerUrlLoading(String url)
	{
		bkWebviewUrl = url;
		if(bkWebview != null
			&& bkWebviewUrl != null
			&& !bkWebviewUrl.equals(""))
		{
			bkWebview.loadUrl(bkWebviewUrl);
		} else {
			dismiss();
		}
	}

	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.bkwebview_topbar_button_close:
				dismiss();
				break;
			case R.id.bkwebview_topbar_button_reload:
				if (bkWebview != null) {
					// Stops and blanks the current page so the reload starts from an empty view.
					bkWebview.stopLoading();
					bkWebview.clearView();
					bkWebview.reload();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		//enable hardware acceleration for the dialog window
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// The layout must supply the WebView and both top-bar buttons; setupButtonHandler would
		// throw on a missing button.
		setContentView(R.layout.bkwebview_dialog);

		bkWebview = (WebView) findViewById(R.id.bkwebview_webview);

		setupButtonHandler();
		setupBkWebview();
	}

	private void setupButtonHandler()
	{
		findViewById(R.id.bkwebview_topbar_button_close).setOnClickListener(this);
		findViewById(R.id.bkwebview_topbar_button_reload).setOnClickListener(this);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void setupBkWebview()
	{
		if(bkWebview != null) {
			// Any exception while configuring cancels the dialog rather than showing a partly
			// configured WebView.
			try {
				bkWebview.getSettings().setSavePassword(false);
				bkWebview.getSettings().setSaveFormData(false);
				bkWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				bkWebview.setScrollbarFadingEnabled(true);
				bkWebview.getSettings().setAllowFileAccess(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					bkWebview.getSettings().setAllowContentAccess(true);
					bkWebview.getSettings().setDisplayZoomControls(false);
				}
				bkWebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
				// Every load skips the cache, so a reload fetches the page again.
				bkWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				bkWebview.getSettings().setJavaScriptEnabled(true);

				bkWebview.getSettings().setUseWideViewPort(true);
				bkWebview.getSettings().setLoadWithOverviewMode(true);
				bkWebview.getSettings().setLoadsImagesAutomatically(true);
				bkWebview.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						switch (motionEvent.getAction()) {
							case MotionEvent.ACTION_DOWN:
								downX = motionEvent.getX();
								break;
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_MOVE:
							case MotionEvent.ACTION_UP:
								//locking the x-movement
								motionEvent.setLocation(downX, motionEvent.getY());
								break;
						}
						// Returning false lets the WebView handle the event with the rewritten x,
						// so vertical scrolling and taps still work.
						return false;
					}
				});

				bkWebview.setWebViewClient(new WebViewClient() {
					/**
					 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
					 */
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if(url != null) {
							String requestedUrl = url.replace("https://", "http://");
							String currentUrl = bkWebview.getUrl();
							if(currentUrl != null) {
								currentUrl = currentUrl.replace("https://", "http://");
							}

							if (url.startsWith("bk://")) {
								// Activity specialzed messages
								if (url.equalsIgnoreCase("bk://close")) {
									mSelfReference.dismiss();
									return true;
								}
							} else if (url.startsWith("mailto:")) {
								Uri uri = Uri.parse(url);
								Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								try {
									mParentContext.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									// no mail app: the link opens nothing
								}

								// Returns true even without a mail app, so the WebView never tries
								// to load the mailto: link.
								return true;
							} else {
								/**
								 * check if the url is neither a prefix nor an extension of the current url
								 */
								if (currentUrl != null && !requestedUrl.startsWith(currentUrl) && !currentUrl.startsWith(requestedUrl)) {
									// open the uri in the default browser instead of the webview
									try {
										Uri uri = Uri.parse(url);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										mParentContext.startActivity(intent);
									} catch (Exception e) {
										// If the intent cannot be started, false hands the link
										// back to the WebView to load in place.
										return false;
									}

									return true;
								}
							}
						}

						// false also covers null URLs, related URLs, and pages that have no
						// current URL yet, so the first navigation stays in the WebView.
						return false;
					}
				});

			} catch (Exception e) {
				cancel();
			}
		}
	}

	public String getBkWebviewUrl() {
		return bkWebviewUrl;
	}

	public void setBkWebviewUrl(String bkWebviewUrl) {
		// Loads the URL, or dismisses the dialog as triggerUrlLoading decides, only when the new
		// value is not the same String object already stored.
		if(this.bkWebviewUrl != bkWebviewUrl) triggerUrlLoading(bkWebviewUrl);
	}

}
