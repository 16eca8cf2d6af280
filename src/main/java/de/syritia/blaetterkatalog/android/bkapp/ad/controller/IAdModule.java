package de.syritia.blaetterkatalog.android.bkapp.ad.controller;

import android.support.v4.app.FragmentActivity;

import de.syritia.blaetterkatalog.android.bkapp.ad.model.AdPlist;
import de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment;

import org.velritor.nme.HaxeObject;

/**
 * Interface for {@link AdModule}.
 */
public interface IAdModule {

    /**
     * Tag under which the ad fragment is added; AdModule looks it up to avoid showing a second ad.
     */
    public static final String FRAGMENT_ADVERTISEMENT_TAG = "frag_adv_tag";

    /**
     * Intent keys AdModule uses when starting AdPlistService and when reading the broadcast that
     * carries the result.
     */
    public static final String EXTRA_ADMODULE_PLIST_RESULT = "adplist_result";
    public static final String EXTRA_ADMODULE_PLIST_SOURCE = "adplist_source";
    public static final String ACTION_ADMODULE_PLIST_RECEIVED = "de.syritia.blaeterkatalog.android.adplist.received";

    /**
     * These match the keys persistAdPlist writes into the cached plist.
     */
    public static final String VERSION = "version";
    public static final String TYPE = "type";
    public static final String LINK = "link";
    public static final String AD_GRAPHIC = "ad-graphic";
    public static final String URL = "url";
    public static final String DATA = "data";

    /**
     * Asynchronous: the result arrives later through a local broadcast, and a null activity does
     * nothing.
     */
    void loadAdPlist(String pAdPlistSource, FragmentActivity pInvokingActivity);

    /**
     * Provides a {@link de.syritia.blaetterkatalog.android.bkapp.ad.view.AdFragment} with all parameters initialized.
     * In particular, it check, if valid ad data (html) is available and it also provides a callback object in order
     * to allow communication between UI (here: {@link de.syritia.blaetterkatalog.android.bkapp.ad.view.AdFragment}) and
     * Haxe (i.e. Game Layer), so that the Fragment can trigger app-callbacks.
     *
     * @return the initialized {@link de.syritia.blaetterkatalog.android.bkapp.ad.view.AdFragment}.
     */
    AbstractAppFragment provideAdFragment();

    /**
     * Returns the expected path for the cached Ad-Plist.
     * Note: the calculated path is specific for the current Display-Language (resp. Target Group) and is therefore
     * subdirectory so the current target group relative to the specific directory for AdPlist-Cache
     * (see setting 'ad.plist.directory').
     *
     * @return the path.
     */
    String getAdPlistCachePath();

    /**
     * Persists (caches) the given AdPlist into internal/external file-storage.
     *
     * @param pAdPlist the AdPlist to cache.
     * @return flag, if the operation was successful.
     */
    boolean persistAdPlist(AdPlist pAdPlist);

    /**
     * In AdModule this is null until setHxCallback is called.
     */
    HaxeObject getHxCallback();

    /**
     * Sets a {@link org.velritor.nme.HaxeObject} which is used to inform the game about applied changes.
     *
     * @param pHxCallback a {@link org.velritor.nme.HaxeObject} which is used to inform the game about applied changes.
     */
    void setHxCallback(HaxeObject pHxCallback);
}
