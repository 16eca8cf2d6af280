package de.syritia.blaetterkatalog.android.bkapp.ad.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import de.syritia.blaetterkatalog.android.bkapp.ad.model.AdPlist;
import de.syritia.blaetterkatalog.android.bkapp.ad.model.AdPlistService;
import de.syritia.blaetterkatalog.android.bkapp.ad.view.AdFragment;
import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.ModuleInitException;
import de.syritia.blaetterkatalog.android.bkapp.app.model.ILoaderCallback;
import de.syritia.blaetterkatalog.android.bkapp.app.model.ITaskExecutor;
import de.syritia.blaetterkatalog.android.bkapp.app.model.ZipDownloadTask;
import de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment;
import de.syritia.blaetterkatalog.android.bkapp.app.view.IOnFragmentCloseListener;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.login.controller.ILoginModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.File;
import java.io.IOException;

import org.velritor.nme.HaxeObject;

/**
 * Controller/Module for loading and managing advertisement data.
 */
public class AdModule extends BroadcastReceiver implements IAdModule, IOnFragmentCloseListener {

    private static final String LOG_TAG = AdModule.class.getSimpleName();

    private final ISettingsModule mSettingsModule;
    private final ILocalizationModule mLocalizationModule;
    private final ILoginModule mLoginModule;
    private final AppModule mAppModule;

    private FragmentActivity mInvokingActivity;
    private HaxeObject mHxCallback;

    /**
     * All four collaborators are required. A null one fails construction here rather than failing
     * later on first use.
     */
    public AdModule(AppModule pAppModule, ISettingsModule pSettingsModule, ILocalizationModule pLocalizationModule, ILoginModule pLoginModule) throws ModuleInitException {

        if (pAppModule == null) {
            throw new ModuleInitException(LOG_TAG + " missing dependency: 'AppModule'.");
        }

        if (pSettingsModule == null) {
            throw new ModuleInitException(LOG_TAG + " missing dependency: 'SettingsModule'.");
        }

        if (pLocalizationModule == null) {
            throw new ModuleInitException(LOG_TAG + " missing dependency: 'LocalizationModule'.");
        }

        if (pLoginModule == null) {
            throw new ModuleInitException(LOG_TAG + " missing dependency: 'LoginModule'.");
        }

        mAppModule = pAppModule;
        mSettingsModule = pSettingsModule;
        mLocalizationModule = pLocalizationModule;
        mLoginModule = pLoginModule;
    }

    /**
     * Sends a startService-Intent to {@link de.syritia.blaetterkatalog.android.bkapp.ad.model.AdPlistService} in order to
     * load the ad-plist from the given source.
     *
     * @param pAdPlistSource the source from wherre to load the ad-plist.
     * @param pInvokingActivity the calling activity.
     */
    @Override
    public void loadAdPlist(String pAdPlistSource, FragmentActivity pInvokingActivity) {
        // The activity is kept for the receiver callback. A null activity makes the call a no-op
        // but still overwrites the stored one.
        mInvokingActivity = pInvokingActivity;

        if (mInvokingActivity != null) {

            // message from Intent-Service is received by Broadcast-Receiver of this class.
            IntentFilter myIntentFilter = new IntentFilter(ACTION_ADMODULE_PLIST_RECEIVED);
            // The receiver is registered here and unregistered in onReceive, so only the first
            // matching broadcast after each load is handled.
            LocalBroadcastManager.getInstance(mInvokingActivity).registerReceiver(this, myIntentFilter);

            Intent loadPlistIntent = new Intent(mInvokingActivity, AdPlistService.class);
            loadPlistIntent.putExtra(EXTRA_ADMODULE_PLIST_SOURCE, pAdPlistSource);
            mInvokingActivity.startService(loadPlistIntent);
        }
    }

    /**
     * Provides a {@link de.syritia.blaetterkatalog.android.bkapp.ad.view.AdFragment} with all parameters initialized.
     * In particular, it check, if valid ad data (html) is available and it also provides a callback object in order
     * to allow communication between UI (here: {@link de.syritia.blaetterkatalog.android.bkapp.ad.view.AdFragment}) and
     * Haxe (i.e. Game Layer), so that the Fragment can trigger app-callbacks.
     *
     * @return the initialized {@link de.syritia.blaetterkatalog.android.bkapp.ad.view.AdFragment}.
     */
    @Override
    public AbstractAppFragment provideAdFragment() {

        String myHtml = getHtmlFilepath();

        File myTmpFile = new File(myHtml);
        // A missing HTML file still yields a fragment, just without a URL.
        if (myTmpFile.isFile() == false) {
            Log.w(LOG_TAG, "HTML-File: '" + myHtml + "' does not exist.");
            myHtml = null;
        }

        AdFragment myAdFragment = new AdFragment();
        myAdFragment.setHxCallback(mHxCallback);
        myAdFragment.registerOnFragmentCloseListener(this);

        if (myHtml != null) {
            Log.i(LOG_TAG, "Opening url: 'file:///" + myHtml + "'.");
            myAdFragment.setUrl("file:///" + myHtml);
        }

        return myAdFragment;
    }

    /**
     * Builds a path such as <external>data/ad/html/de/loggedIn/index.html. The dirname settings
     * must end in '/' because the parts are joined by plain concatenation.
     */
    private String getHtmlFilepath() {
        String myHtmlFilepath = getAdDataSavepath();

        if (mLoginModule.isLoggedIn()) {
            myHtmlFilepath += mSettingsModule.getSetting("ad.data.loggedin.dirname", "loggedIn/");
        } else {
            myHtmlFilepath += mSettingsModule.getSetting("ad.data.loggedout.dirname", "loggedOut/");
        }

        myHtmlFilepath += mSettingsModule.getSetting("ad.data.html.filename", "index.html");
        return myHtmlFilepath;
    }

    /**
     * Returns the expected path for the cached Ad-Plist.
     * Note: the calculated path is specific for the current Display-Language (resp. Target Group) and is therefore
     * subdirectory so the current target group relative to the specific directory for AdPlist-Cache
     * (see setting 'ad.plist.directory').
     *
     * @return the path.
     */
    @Override
    public String getAdPlistCachePath() {
        String myResult = null;
        // Returns null when no external savepath exists, and persistAdPlist relies on this to give
        // up.
        if (mAppModule.provideExternalSavepath() != null) {
            myResult = mAppModule.provideExternalSavepath();
            myResult += mSettingsModule.getSetting("ad.plist.directory", "data/plist/");
            myResult = expandAdDataPath(myResult);
            myResult += mSettingsModule.getSetting("ad.plist.filename", "ad.plist");

            Log.d(LOG_TAG, "Create ad-plist cache file: '" + myResult + "'.");
        } else {
            Log.w(LOG_TAG, "AdPlistCachePath could not be created: 'external savepath could not be determined'.");
        }
        return myResult;
    }

    /**
     * Constructs the expected path to save the data for the AdPlist..
     * Note: the calculated path is specific for the current Display-Language (resp. Target Group). The "main" directory
     * is read from the setting 'ad.data.directory'.
     *
     * @return the path.
     */
    private String getAdDataSavepath() {
        String myDataDir = mAppModule.provideExternalSavepath();
        myDataDir += mSettingsModule.getSetting("ad.data.directory", "data/ad/html/");
        myDataDir = expandAdDataPath(myDataDir);

        Log.d(LOG_TAG, "Create data-dir: '" + myDataDir + "'.");
        return myDataDir;
    }

    /**
     * Constructs the temporary path to download the data for the AdPlist into.
     * Note: the calculated path is specific for the current Display-Language (resp. Target Group). The "main" directory
     * is read from the setting 'ad.data.temp.directory'.
     *
     * @return the path.
     */
    private String getTempAdDataPath() {
        String myDataDir = mAppModule.provideExternalSavepath();
        myDataDir += mSettingsModule.getSetting("ad.data.temp.directory", "data/temp/ad/html/");
        myDataDir = expandAdDataPath(myDataDir);

        Log.d(LOG_TAG, "Temp ad data-dir: '" + myDataDir + "'.");
        return myDataDir;
    }

    /**
     * Expands the given path-base with a suffix/subdirectory from the current target-group, catalog-language or
     * display-language.
     * If a target-group is current, the suffix will be '{identifier-target-group}/',
     * if the catalog-language is current, the suffix will be '{identifier-catalog-language}/' and finally
     * if the display-language is current, the suffix will be '{identifier-display-language}/'.
     *
     * @param pBasePath the path to expand.
     * @return the expanded path-string.
     */
    private String expandAdDataPath(String pBasePath) {
        // Precedence is target group, then catalog language, then display language. With none set,
        // the base path is returned unchanged. Example: 'data/ad/html/' with target group 'de'
        // gives 'data/ad/html/de/'.
        String result = pBasePath;
        if (mLocalizationModule.getCurrentTargetGroup() != null) {
            result += mLocalizationModule.getCurrentTargetGroup().getIdentifier() + "/";
        } else if (mLocalizationModule.getCurrentCatalogLanguage() != null) {
            result += mLocalizationModule.getCurrentCatalogLanguage().getIdentifier() + "/";
        } else if (mLocalizationModule.getCurrentDisplayLanguage() != null) {
            result += mLocalizationModule.getCurrentDisplayLanguage().getIdentifier() + "/";
        }
        return result;
    }

    /**
     * Persists (caches) the given AdPlist into file-storage.
     *
     * @param pAdPlist the AdPlist to cache.
     * @return flag, if the operation was successful.
     */
    @Override
    public boolean persistAdPlist(AdPlist pAdPlist) {
        // pAdPlist must not be null, since only IOException is caught. If there is no cache path,
        // the method returns false before anything is written.
        boolean myResult = false;

        // write in XML format
        NSDictionary myRoot = new NSDictionary();
        // The version is written as a string value.
        myRoot.put("version", new NSString(String.valueOf(pAdPlist.getVersion())));
        myRoot.put("type", pAdPlist.getType());
        myRoot.put("link", pAdPlist.getLink());
        myRoot.put("ad-graphic", pAdPlist.getAdGraphic());
        myRoot.put("url", pAdPlist.getUrl());
        myRoot.put("data", pAdPlist.getData());

        try {
            String pListCacheDir = getAdPlistCachePath();
            if (pListCacheDir == null) {
                return myResult;
            }
            // Strips the file name to get the directory: '.../data/plist/de/ad.plist' becomes
            // '.../data/plist/de'.
            String pListCacheDirSub = pListCacheDir;
            if (pListCacheDir.indexOf('/') >= 0) {
                pListCacheDirSub = pListCacheDir.substring(0, pListCacheDir.lastIndexOf('/'));
            }

            File myTmpFile = new File(pListCacheDirSub);
            if (myTmpFile.isDirectory() == false) {
                Log.d(LOG_TAG, pListCacheDirSub + " not created yet. creating it.");
                myTmpFile.mkdirs();
            }

            PropertyListParser.saveAsXML(myRoot, new File(pListCacheDir));
            myResult = true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error persisting Ad-Plist: '" + e.getMessage() + "'.", e);
        }

        return myResult;
    }

    /**
     * Implementation of {@link IOnFragmentCloseListener#onFragmentClose(android.support.v4.app.Fragment)}.
     *
     * @param closingFragment the closed fragment.
     */
    @Override
    public void onFragmentClose(Fragment closingFragment) {

        // Only ad fragments are reported, and only when the game has set a callback.
        if ((closingFragment instanceof AdFragment) && (mHxCallback != null)) {
            mHxCallback.call0("onAdvertisementClose");
        }
    }

    @Override
    public HaxeObject getHxCallback() {
        return mHxCallback;
    }

    @Override
    public void setHxCallback(HaxeObject pHxCallback) {
        mHxCallback = pHxCallback;
    }

    /**
     * Implements the callback from the {@link de.syritia.blaetterkatalog.android.bkapp.ad.model.AdPlistService}.
     *
     * @param pContext the receiving context.
     * @param pIntent the intent carrying the loaded AdPlist.
     */
    @Override
    public void onReceive(Context pContext, Intent pIntent) {

        // Broadcasts that arrive without an invoking activity are ignored. Otherwise the receiver
        // unregisters first, so later broadcasts for this action are not handled until the next
        // loadAdPlist.
        if (mInvokingActivity != null) {

            // stop listening to further update-intents.
            LocalBroadcastManager.getInstance(mInvokingActivity).unregisterReceiver(this);

            if (pIntent.getParcelableExtra(EXTRA_ADMODULE_PLIST_RESULT) != null) {
                AdPlist myAdPlist = pIntent.getParcelableExtra(EXTRA_ADMODULE_PLIST_RESULT);
                AdPlistLoaderCallback myCallback = new AdPlistLoaderCallback(mInvokingActivity);

                // A remote plist downloads a zip into a cleared temp dir. A local one reports
                // success directly and leaves the data directories untouched.
                if (!myAdPlist.isLocal()) {
                    // download (zip-)file into temp-.directory.
                    String tmpAdSaveDataPath = getTempAdDataPath();

                    // ensure the temp-dir is empty.
                    File tmpAdDataDir = new File(tmpAdSaveDataPath);
                    // Clearing the temp dir keeps files from an earlier download out of the copy
                    // made in onTaskFinish.
                    if (tmpAdDataDir.isDirectory()) {
                        IOUtil.deleteDir(tmpAdDataDir);
                    }
                    // The params are the zip URL and then the temp target directory, in that
                    // order.
                    ZipDownloadTask myDownloadTask = new ZipDownloadTask(new AdLoadingTask(myAdPlist, myCallback));
                    myDownloadTask.execute(myAdPlist.getUrl(), tmpAdSaveDataPath);
                } else {
                    myCallback.onLoadSuccess(myAdPlist);
                }
            } else {
                Log.e(LOG_TAG, "Loading AdPlist has failed.");
            }
        }
    }

    /**
     * {@link ITaskExecutor}-implementation: downloads the complete html-data for the AdPlist to be loaded.
     */
    class AdLoadingTask implements ITaskExecutor {

        private AdPlist adPlist;
        private ILoaderCallback<AdPlist> callback;

        public AdLoadingTask(AdPlist adPlist, ILoaderCallback<AdPlist> loaderCallback) {
            this.adPlist = adPlist;
            this.callback = loaderCallback;
        }

        @Override
        public void onTaskStart(String... pParams) {
            Log.d(LOG_TAG, "Started ZIP-Download Task with params: ");
            for (String myParam : pParams) {
                Log.d(LOG_TAG, "Param: '" + myParam + "'.");
            }
        }

        /**
         * unused.
         *
         * @param pProgress unused.
         */
        @Override
        public void onTaskProgress(Integer pProgress) {
        }

        /**
         * Called, if {@link de.syritia.blaetterkatalog.android.bkapp.app.model.ZipDownloadTask} has finished.
         * Copies the unzipped data into the final target directory. If the copying process is sucessfully, we signal
         * the callback a success, otherwise a fail.
         *
         * @param pSuccess flag, if downloading & unzipping was successfull.
         */
        @Override
        public void onTaskFinish(Boolean pSuccess) {
            Log.i(LOG_TAG, "ZIP-Download Task finished with result: " + pSuccess);

            // Order matters: the old target is removed, the temp data is copied in, and only then
            // is the plist cached and success reported. A copy failure reports failure without
            // caching the plist.
            if (pSuccess) {
                // Both paths are recomputed from the current login and localization state, not
                // from the state when the download started.
                File tmpDir = new File(getTempAdDataPath());
                File targetDir = new File(getAdDataSavepath());

                // delete targetDir if it exists.
                IOUtil.deleteDir(targetDir);

                // copy temp into target dir
                try {
                    IOUtil.copy(tmpDir, targetDir);

                    // persist plist file.
                    persistAdPlist(adPlist);

                    // signal success
                    callback.onLoadSuccess(adPlist);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error while copying ad data", e);
                    // Failure carries no plist; AdPlistLoaderCallback.onLoadFailed only logs it.
                    callback.onLoadFailed(null);
                }
            } else {
                // signal failure
                callback.onLoadFailed(null);
            }
        }
    }

    /**
     * {@link ILoaderCallback}-implementation for loaded AdPlists (remote after download and unzip, or local).
     */
    class AdPlistLoaderCallback implements ILoaderCallback<AdPlist> {
        /**
         * Each callback owns a main-looper Handler, so fragment changes run on the UI thread
         * whichever thread reports success.
         */
        private final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());
        private final FragmentActivity mInvokingActivity;

        public AdPlistLoaderCallback(FragmentActivity pInvokingActivity) {
            this.mInvokingActivity = pInvokingActivity;
        }

        /**
         * Success callback of the actual loading process.
         * Inside the UI-Thread, the AdView is added to the {@link #mInvokingActivity}.
         *
         * @param pResult the loaded AdPlist.
         */
        @Override
        public void onLoadSuccess(AdPlist pResult) {

            if (pResult == null || mInvokingActivity == null) {
                return;
            }

            final Fragment myAdFragment = mInvokingActivity.getSupportFragmentManager().findFragmentByTag(IAdModule.FRAGMENT_ADVERTISEMENT_TAG);
            final Fragment myWizardFragment = mInvokingActivity.getSupportFragmentManager().findFragmentByTag("frag_wiz_tag");
            // The ad is skipped while an ad fragment or the 'frag_wiz_tag' fragment is present, so
            // it is not added on top of either.
            if (myAdFragment == null && myWizardFragment == null) {
                // Null or empty data shows no ad even though loading succeeded.
                if (pResult.getData() != null && !pResult.getData().isEmpty()) {
                    MAIN_THREAD.post(new Runnable() {
                        @Override
                        public void run() {
                            // Add advertisement view.
                            int myFragmentIdentifier = mInvokingActivity.getResources().getIdentifier("fragment_container", "id", mInvokingActivity.getPackageName());
                            // getIdentifier returns 0 when there is no 'fragment_container' id,
                            // and then nothing is added.
                            if (myFragmentIdentifier > 0) {
                                // The ad is added to the back stack so Back removes it. After the
                                // activity saved its state it is still added; once destroyed it is dropped.
                                mInvokingActivity.getSupportFragmentManager().beginTransaction().replace(myFragmentIdentifier, provideAdFragment(), FRAGMENT_ADVERTISEMENT_TAG).addToBackStack(null).commitAllowingStateLoss();
                            }
                        }
                    });
                } else {
                    Log.d(LOG_TAG, "Ad data is empty");
                }
            }
        }

        @Override
        public void onLoadFailed(AdPlist pResult) {
            Log.e(LOG_TAG, "Load has failed.");
        }
    }
}
