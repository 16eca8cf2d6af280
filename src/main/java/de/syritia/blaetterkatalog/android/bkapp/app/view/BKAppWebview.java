package de.syritia.blaetterkatalog.android.bkapp.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Own webview-implementation to include other things. Right now ambition is to check if webview can scroll horizontally or not.
 *
 */
public class BKAppWebview extends WebView
{
	public BKAppWebview( Context context )
	{
		this( context, null );
	}

	@TargetApi( Build.VERSION_CODES.GINGERBREAD_MR1 )
	public BKAppWebview( Context context, AttributeSet attrs )
	{
		super( context, attrs );

		// Do some basic settings for our webview-view.
		setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
		setScrollbarFadingEnabled( true );
		getSettings().setAllowFileAccess( true );
		// setAllowContentAccess exists only from API 11 (Honeycomb).
		if( Build.VERSION.SDK_INT >= 11 )
			getSettings().setAllowContentAccess( true );
		getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );

		// Use wide view-port.
		getSettings().setUseWideViewPort( true );
		getSettings().setLoadWithOverviewMode( true );
		getSettings().setLoadsImagesAutomatically( true );
	}

	/**
	 * Checking scroll-range in ScrollView.
	 *
	 * @param direction negative == left, otherwise right
	 * @return true in case the webview can scroll further in the given direction.
	 */
	public boolean canScrollHorizontal( int direction )
	{

		final int offset = computeHorizontalScrollOffset();
		// Scrollable distance is content width minus visible width. For example, 1200 - 400 = 800,
		// so offset runs from 0 to 800.
		final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
		// Zero means the content fits the view, so neither direction can scroll.
		if( range==0 )
			return false;
		else if( direction < 0 )
			return offset > 0;
		else
			return offset < range - 1;
	}

}
