/*
 * Builds feedback fragments and their argument bundles from a URL and UDID that callers store
 * beforehand through the two setters. provideFeedbackFragment creates a new fragment, gives it a
 * localized title, and attaches the bundle from provideFeedbackArguments. That bundle holds a
 * FeedbackData under FEEDBACK_ARGUMENT_DATAOBJ. The setters must run before a fragment is
 * provided, because the bundle copies the values at creation time.
 */
package de.syritia.blaetterkatalog.android.bkapp.feedback.controller;

import android.os.Bundle;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.ModuleInitException;
import de.syritia.blaetterkatalog.android.bkapp.feedback.model.FeedbackData;
import de.syritia.blaetterkatalog.android.bkapp.feedback.view.FeedbackFragment;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;

public class FeedbackModule implements IFeedbackModule {

    static final String LOG_TAG = "FeedbackModule";

    private String mUrl;
    private String mUdid;

    // Dependencies
    private final AppModule mAppModule;
    private final ILocalizationModule mLocalizationModule;

    // Current fragment
    private FeedbackFragment mCurrentFeedbackFragment;

    /**
     * Both dependencies are checked here, so the other methods can use mLocalizationModule without
     * a null check.
     */
    public FeedbackModule(AppModule pAppModule, ILocalizationModule pLocalizationModule) throws ModuleInitException {

        // Validate dependencies
        if(pAppModule == null) {
            throw new ModuleInitException("FeedbackModule missing dependency: 'AppModule'.");
        }
        if(pLocalizationModule == null) {
            throw new ModuleInitException("FeedbackModule missing dependency: 'LocalizationModule'.");
        }

        // Reference dependencies
        this.mAppModule = pAppModule;
        this.mLocalizationModule = pLocalizationModule;
    }

    @Override
    public FeedbackFragment provideFeedbackFragment() {
        // Each call creates a new fragment and replaces mCurrentFeedbackFragment. A fragment made
        // earlier keeps the URL and UDID it was given.
        mCurrentFeedbackFragment = new FeedbackFragment();
        mCurrentFeedbackFragment.setFragmentTitle(mLocalizationModule.translate("feedback.title"));
        mCurrentFeedbackFragment.setArguments(this.provideFeedbackArguments());
        return mCurrentFeedbackFragment;
    }

    @Override
    public Bundle provideFeedbackArguments() {
        Bundle feedbackArguments = new Bundle();
        // If setUrl or setUdid was never called, the matching value passed here is null.
        FeedbackData feedbackData = new FeedbackData(this.mUrl,this.mUdid);
        feedbackArguments.putParcelable(FEEDBACK_ARGUMENT_DATAOBJ, feedbackData);
        return feedbackArguments;
    }

    @Override
    public void setUrl(String pUrl){
        this.mUrl = pUrl;
    }


    @Override
    public void setUdid(String pUdid){
        this.mUdid = pUdid;
    }

}
