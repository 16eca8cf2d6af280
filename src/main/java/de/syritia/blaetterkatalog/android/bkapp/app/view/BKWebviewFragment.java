/*
 * Shows one URL in a BKAppWebview inside a layout that is looked up by resource name in the app
 * package, so the layout and its ids live in the embedding app. onCreate resolves the ids,
 * onCreateView inflates the layout, onViewCreated wires the toolbar, the progress overlay and the
 * web clients, and onActivityCreated loads mUrl. For the first page to load by itself, setUrl has
 * to be called before the activity-created step; after that, reload() loads it again. The
 * mHasError flag, set by the base class or by a failed inflate, makes the later steps skip both
 * the wiring and the load.
 */
package de.syritia.blaetterkatalog.android.bkapp.app.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;

public class BKWebviewFragment extends AbstractAppFragment
{
	static String LOG_TAG = "BKWebviewFragment";

	/**
	 * These names must match the layout, id and drawable resource names in the app package,
	 * because they are resolved only through getIdentifier.
	 */
	private static String VIEW_ID = "app_fragment_webview";
	private static String VIEW_WEBVIEW_ID = "app_fragment_webview_webview";
	private static String VIEW_OVERLAY_ID = "app_fragment_webview_overlay";
	private static String VIEW_PROGRESSBAR_ID = "app_fragment_webview_progressbar";
	private static String VIEW_TOOLBAR_ID = "app_fragment_webview_toolbar";

	// Resource-ids resolved in onCreate.
	private int mViewId;
	private int mWebviewId;
	private int mToolbarId;
	private int mOverlayId;
	private int mProgressbarId;
	private int mImageCloseId;

	// Holder for loaded resources.
	private BKAppWebview mWebview;
	private ViewGroup mOverlayContainer;
	private ProgressBar mProgressbar;
	private Toolbar mToolbar;

	private String mUrl;

	@Override
	public void onCreate( Bundle pSavedInstanceState )
	{
		super.onCreate( pSavedInstanceState );

		// getIdentifier returns 0 when no resource matches, and the later checks use that 0 to
		// skip a view. mPackageName is filled in by super.onCreate, so the super call has to come
		// first.
		mViewId = getResources().getIdentifier( VIEW_ID, "layout", mPackageName );
		mWebviewId = getResources().getIdentifier( VIEW_WEBVIEW_ID, "id", mPackageName );
		mToolbarId = getResources().getIdentifier( VIEW_TOOLBAR_ID, "id", mPackageName );
		mOverlayId = getResources().getIdentifier( VIEW_OVERLAY_ID, "id", mPackageName );
		mProgressbarId = getResources().getIdentifier( VIEW_PROGRESSBAR_ID, "id", mPackageName );
		// The navigation icon comes from a drawable named "close" in the app package.
		mImageCloseId = getResources().getIdentifier( "close", "drawable", mPackageName );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState )
	{
		View myView = null;

		// A layout id of 0 means the layout was not found; the method then returns a null view and
		// sets mHasError so the later lifecycle steps do nothing.
		if( mViewId != 0 )
			myView = inflater.inflate( mViewId, container, false );
		else
		{
			Log.e( LOG_TAG, "Could not find view by id." );
			mHasError = true;
		}

		return myView;
	}

	@SuppressLint( "SetJavaScriptEnabled" )
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );

		if( !mHasError )
		{
			// Retrieve view-container for overlay.
			if( mOverlayId > 0 )
			{
				final View tmpView = view.findViewById( mOverlayId );
				// instanceof also rejects the null that findViewById returns when the id is not in
				// the inflated layout.
				if( tmpView instanceof ViewGroup )
					mOverlayContainer = ( ViewGroup )tmpView;
			}

			// Retrieve progressbar-view.
			if( mProgressbarId > 0 )
			{
				final View tmpView = view.findViewById( mProgressbarId );
				if( tmpView instanceof ProgressBar )
					mProgressbar = ( ProgressBar )tmpView;
			}

			// Retrieve toolbar.
			if( mToolbarId > 0 )
			{
				final View tmpView = view.findViewById( mToolbarId );
				if( tmpView instanceof Toolbar )
					mToolbar = ( Toolbar )tmpView;

				if( mToolbar != null )
				{
					Drawable myNavigationIcon;
					// Below API 21 only the one-argument getDrawable is available; from 21 on, the
					// variant with a Theme argument is used, here with null.
					if( Build.VERSION.SDK_INT < 21 )
						myNavigationIcon = getResources().getDrawable( mImageCloseId );
					else
						myNavigationIcon = getResources().getDrawable( mImageCloseId, null );

					if( myNavigationIcon != null )
					{
						myNavigationIcon.setVisible( false, true );
						mToolbar.setNavigationIcon( myNavigationIcon );
					}

					mToolbar.setNavigationOnClickListener( new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							// Passing true pops the back stack instead of removing this fragment
							// in its own transaction; the close listeners are notified either way.
							removeFromParent( true );
						}
					} );

					if( mFragmentTitle != null && !mFragmentTitle.isEmpty() )
						mToolbar.setTitle( mFragmentTitle );
				}
			}

			// Get WebView-view and check type and notify if error.
			if( mWebviewId > 0 )
			{
				final View tmpView = view.findViewById( mWebviewId );
				if( tmpView instanceof BKAppWebview )
					mWebview = ( BKAppWebview )tmpView;

				// Both clients and the JavaScript and DOM-storage settings are applied only when
				// the webview and the overlay container were both found.
				if( mWebview != null && mOverlayContainer != null )
				{
					mWebview.setWebChromeClient( new WebChromeClient()
					{
						@Override
						public void onProgressChanged( WebView view, int newProgress )
						{
							// At 100 the overlay is hidden and the page shown. Below 100 the
							// overlay is shown again, the bar is updated and the webview is
							// hidden, for example at 40. Without a progress bar, intermediate
							// values change nothing.
							if( newProgress == 100 )
							{
								mOverlayContainer.setVisibility( View.GONE );
								view.setVisibility( View.VISIBLE );
							}
							else if( mProgressbar != null )
							{
								if( mOverlayContainer.getVisibility() == View.GONE )
									mOverlayContainer.setVisibility( View.VISIBLE );

								mProgressbar.setProgress( newProgress );
								view.setVisibility( View.INVISIBLE );
							}

							super.onProgressChanged( view, newProgress );
						}
					} );

					/**
					 * Override own WebViewClient for being able to intercept mailto:-Links, and to send an
					 * implicit intent to open a mail-client.
					 */
					mWebview.setWebViewClient( new WebViewClient()
					{
						@Override
						public boolean shouldOverrideUrlLoading( WebView view, String url )
						{
							boolean callWasHandled;

							// A mailto: link opens an ACTION_SENDTO chooser, and returning true
							// keeps the webview from loading it; every other URL goes to the
							// default handling.
							if( url.startsWith( "mailto:" ) )
							{
								// Compose new intent and start activity.
								final Uri myTarget = Uri.parse( url );
								final Intent emailIntent = new Intent( Intent.ACTION_SENDTO, myTarget );
								startActivity( Intent.createChooser( emailIntent, "Select Mail-Application." ) );

								// Notify true.
								callWasHandled = true;
							}
							else
								callWasHandled = super.shouldOverrideUrlLoading( view, url );

							return callWasHandled;
						}
					} );

					mWebview.getSettings().setJavaScriptEnabled( true );
					mWebview.getSettings().setDomStorageEnabled( true );
				}
			}
		}
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );

		if( !mHasError )
		{
			// This is the first automatic load; an empty or null mUrl leaves the webview blank.
			if( mWebview != null && mUrl != null && !mUrl.isEmpty() )
				mWebview.loadUrl( mUrl );
		}
	}

	/**
	 * No arguments are required, so any arguments bundle, or none, passes validation.
	 */
	@Override
	protected void validateArguments() throws InvalidFragmentArgumentsException
	{
	}

	public String getUrl()
	{
		return mUrl;
	}

	public void setUrl( String pUrl )
	{
		mUrl = pUrl;
	}

	public void reload()
	{
		if( mWebview != null )
		{
			// The current load is stopped before the same URL is loaded again; with no URL set,
			// the webview only stops.
			mWebview.stopLoading();

			if( mUrl != null && !mUrl.isEmpty() )
				mWebview.loadUrl( mUrl );
		}
	}
}
