/*
 * Holds the article URI, article id, summary URI and a callback, all set through the setters, and
 * passes the first three to a new ArticleViewFragment in provideArticleViewFragment, so the
 * setters must run first. When that fragment closes, the callback's "notify" receives its page
 * string. modifyOfflineSummaryXml separately parses a local summary XML and writes it back with
 * each article URL pointing at an HTML file beside it.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview.controller;

import android.support.v4.app.Fragment;
import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.app.exception.ModuleInitException;
import de.syritia.blaetterkatalog.android.bkapp.app.view.IOnFragmentCloseListener;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.Article;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.ArticleListWriter;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.DownloadXmlTask;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.Issue;
import de.syritia.blaetterkatalog.android.bkapp.articleview.view.ArticleViewFragment;

import java.io.File;
import java.util.concurrent.ExecutionException;

import org.velritor.nme.HaxeObject;

public class ArticleViewModule implements IArticleViewModule
{
	private static final String LOG_TAG = ArticleViewModule.class.getSimpleName();

	private String mArticleUri;
	private String mArticleId;
	private String mSummaryUri;
	private HaxeObject mHxCallback;


	public ArticleViewModule() throws ModuleInitException
	{

	}


	@Override
	public ArticleViewFragment provideArticleViewFragment()
	{
		final ArticleViewFragment myNewFragment = new ArticleViewFragment();
		// The identity check limits the notification to this fragment, and nothing is sent while
		// no callback is set.
		myNewFragment.registerOnFragmentCloseListener( new IOnFragmentCloseListener() {
			@Override
			public void onFragmentClose( Fragment closingFragment )
			{
				if( closingFragment == myNewFragment && mHxCallback != null )
					mHxCallback.call1( "notify", myNewFragment.getPageString() );
			}
		} );

		// Set article and summary-url.
		myNewFragment.setInitialArticleUrl( mArticleUri );
		// parseLong throws NumberFormatException when the id was never set or is not a decimal
		// number.
		myNewFragment.setInitialArticleId( Long.parseLong( mArticleId ) );
		myNewFragment.setInitialSummaryUrl( mSummaryUri );

		return myNewFragment;
	}


	@Override
	public void modifyOfflineSummaryXml( String offlineSummaryUrl )
	{
		Log.d( LOG_TAG, "Url: " + offlineSummaryUrl );
		File offlineSummary;

		if( offlineSummaryUrl != null )
			offlineSummary = new File( offlineSummaryUrl );
		else
			offlineSummary = new File( "" );

		// Work only proceeds when the path names an existing regular file; otherwise the method
		// returns without a change.
		if( offlineSummary.exists() && offlineSummary.isFile() )
		{
			final ArticleListWriter summaryXmlWriter = new ArticleListWriter();

			// Load the current issue.
			DownloadXmlTask dlTask;
			Issue modifyIssue;
			try
			{
				dlTask = new DownloadXmlTask();
				dlTask.execute( offlineSummary.getAbsolutePath() );
				// get() waits for the task's result, so the calling thread blocks until parsing
				// ends; on interruption or task failure the method logs and returns without
				// writing.
				modifyIssue = dlTask.get();
			} catch( InterruptedException e )
			{
				Log.e( LOG_TAG, "Error loading summary-url. Interrupted Exception: " + e.getMessage() );
				return;
			} catch( ExecutionException e )
			{
				Log.e( LOG_TAG, "Error loading summary-url. Execution Exception: " + e.getMessage(), e );
				return;
			}

			String articleBasepath = offlineSummary.getAbsolutePath().substring( 0, offlineSummary.getAbsolutePath().lastIndexOf( File.separator ) );
			// Add uri to beginning if necessary.
			if( !articleBasepath.startsWith( "file://" ) )
				articleBasepath = "file://".concat( articleBasepath );

			// Point the article-urls to the local html-files.
			if( modifyIssue != null )
			{
				for( Article curArticle : modifyIssue.getArticles() )
					curArticle.setUrl( articleBasepath + "/html" + "/" + curArticle.getId() + ".html" );

				summaryXmlWriter.addIssue( modifyIssue );
				// Write changes.
				summaryXmlWriter.setFileDestinationPath( offlineSummary.getAbsolutePath() );
				// The writer saves to the same path it read from, so the original summary file is
				// overwritten.
				summaryXmlWriter.saveXmlString();
			}
		}
	}

	@Override
	public void setArticleUri( String pArticleUri )
	{
		mArticleUri = pArticleUri;
	}

	@Override
	public void setArticleId( String pArticleId )
	{
		mArticleId = pArticleId;
	}

	@Override
	public void setSummaryUri( String pSummaryUri )
	{
		mSummaryUri = pSummaryUri;
	}

	@Override
	public void setHxCallback( HaxeObject pHxCallback )
	{
		mHxCallback = pHxCallback;
	}
}
