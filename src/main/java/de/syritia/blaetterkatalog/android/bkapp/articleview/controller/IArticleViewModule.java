/*
 * Contract for the article view: setters supply the article URI, id, summary URI and callback
 * before provideArticleViewFragment builds the fragment, while modifyOfflineSummaryXml rewrites a
 * local summary file.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview.controller;

import de.syritia.blaetterkatalog.android.bkapp.articleview.view.ArticleViewFragment;

import org.velritor.nme.HaxeObject;

public interface IArticleViewModule
{
	public ArticleViewFragment provideArticleViewFragment();


	public void modifyOfflineSummaryXml( String offlineSummaryUrl );


	public void setArticleUri( String pArticleUri );


	public void setArticleId( String pArticleId );


	public void setSummaryUri( String pSummaryUri );


	public void setHxCallback( HaxeObject pHxCallback );
}
