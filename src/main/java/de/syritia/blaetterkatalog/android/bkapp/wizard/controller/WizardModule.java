/*
 * Wires the setup wizard to the rest of the app. It owns the one WizardFragment instance, builds
 * welcome pages, and resolves the welcome page URL from settings with a stored fallback. As a
 * display-language listener it removes the wizard fragment and adds it back; as a local broadcast
 * receiver it advances the wizard after a successful login; as a fragment-close listener it
 * forwards the wizard's close to the Haxe callback, if one is set. The constructor registers the
 * language listener and the broadcast receiver at once, so both modules must be present.
 */
package de.syritia.blaetterkatalog.android.bkapp.wizard.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.ModuleInitException;
import de.syritia.blaetterkatalog.android.bkapp.app.view.IOnFragmentCloseListener;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.DisplayLanguage;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.IDisplayLanguageListener;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.wizard.view.WizardFragment;
import de.syritia.blaetterkatalog.android.bkapp.wizard.view.WizardWelcomeFragment;

import java.io.File;

import org.velritor.nme.HaxeObject;

public class WizardModule extends BroadcastReceiver implements IWizardModule, IDisplayLanguageListener, IOnFragmentCloseListener {

    private final AppModule mAppModule;
    private final ILocalizationModule mLocalizationModule;
    private String mWelcomeUrl;
    private final WizardFragment mWizardFragment;
    private HaxeObject mHxWizardCallback;

    /**
     * Throws ModuleInitException when either dependency is null, before any listener is
     * registered, so a failed construction leaves no registration behind.
     */
    public WizardModule(AppModule pAppModule, ILocalizationModule pLocalizationModule) throws ModuleInitException {
        super();
        if (pAppModule == null){
            throw new ModuleInitException("WizardModule missing module-dependency: 'AppModule.'");
        }
        if (pLocalizationModule == null){
            throw new ModuleInitException("WizardModule missing dependency: 'LocalizationModule'.");
        }
        mWelcomeUrl = null;
        mWizardFragment = new WizardFragment();
        this.mAppModule = pAppModule;
        this.mLocalizationModule = pLocalizationModule;
        this.mLocalizationModule.registerDisplayLanguageListener(this);
        // Only broadcasts with this exact action reach onReceive, and only those sent through
        // LocalBroadcastManager on this app context.
        final IntentFilter myIntentFilter = new IntentFilter("de.syritia.blaetterkatalog.android.login.success");
        LocalBroadcastManager.getInstance(mAppModule.provideAppContext()).registerReceiver(this, myIntentFilter);
    }

    @Override
    public WizardFragment provideWizardFragment() {
        // Arguments are set only on the first call, so later calls keep the existing bundle; the
        // close listener is registered on every call, including both calls made in
        // onDisplayLanguageChanged.
        if (mWizardFragment.getArguments() == null) {
            mWizardFragment.setArguments(provideWizardFragmentArguments());
        }
        mWizardFragment.registerOnFragmentCloseListener(this);
        return mWizardFragment;
    }

    @Override
    public void onFragmentClose(Fragment closingFragment) {
        // Closes of other fragments are ignored, and so is a close once the wizard is no longer
        // added.
        if (closingFragment == mWizardFragment && mWizardFragment.isAdded()){
            if (mHxWizardCallback != null) {
                mHxWizardCallback.call0("onFragmentClose");
            }
        }
    }

    @Override
    public WizardWelcomeFragment provideWizardWelcomeFragment() {
        final WizardWelcomeFragment wizardWelcomeFragment = new WizardWelcomeFragment();
        // The second argument is the fallback title that translate is given for this key.
        wizardWelcomeFragment.setFragmentTitle(mLocalizationModule.translate("wizard.welcome.fragment.title", "Willkommen"));
        wizardWelcomeFragment.setFragmentTag("welcome");
        return wizardWelcomeFragment;
    }

    @Override
    public Bundle provideWizardWelcomeFragmentArguments() {
        return new Bundle();
    }

    @Override
    public Bundle provideWizardFragmentArguments() {
        return new Bundle();
    }

    @Override
    public void onDisplayLanguageChanged(DisplayLanguage pDisplayLanguage) {
        // Only an attached wizard is swapped. Its close listener is dropped before the removal,
        // and provideWizardFragment registers it again, since the same instance is passed to the
        // remove transaction and then to a separate add transaction under the tag "frag_wiz_tag".
        if (mWizardFragment.isAdded()) {
            mWizardFragment.unregisterOnFragmentCloseListener(this);
            // The container is looked up by resource name in the app package; a missing resource
            // gives 0.
            int containerId = mAppModule.provideAppContext().getResources().getIdentifier("fragment_container", "id", mAppModule.provideAppContext().getPackageName());
            final FragmentManager fm = ((FragmentActivity) mAppModule.provideAppContext()).getSupportFragmentManager();

            // re-add the wizard fragment so it is rebuilt in the new display language
            fm.beginTransaction().remove(provideWizardFragment()).commit();
            fm.beginTransaction().add(containerId, provideWizardFragment(), "frag_wiz_tag").commit();
        }
    }

    @Override
    public String getWelcomeUrl(){
        // The settings-derived file URL wins; the value given to setWelcomeUrl is used only when
        // settings give none, and the result is null when both are missing.
        String myUrl = fetchWelcomeUrlFromSettings();
        if (myUrl == null && mWelcomeUrl != null){
            myUrl = mWelcomeUrl;
        }
        Log.i(LOG_TAG, "Returning welcome Url: '"+myUrl+"'.");
        return myUrl;
    }

    @Override
    public void setWelcomeUrl(final String pWelcomeUrl){
        mWelcomeUrl = pWelcomeUrl;
    }

    @Override
    public void setHxWizardCallback(final HaxeObject pHxWizardCallback){
        mHxWizardCallback = pHxWizardCallback;
    }

    private String fetchWelcomeUrlFromSettings(){
        String myResult = null;
        final ISettingsModule mySettingsModule = mAppModule.provideSettingsModule();
        final ILocalizationModule myLocalizationModule = mAppModule.provideLocalizationModule();

        // The help path is looked up first per GUI display language, for example
        // "language.gui.en.helpPath" for identifier "en", and then per external identifier as
        // "language.<id>.helpPath".
        String helpPath = mySettingsModule.getSetting("language.gui." + myLocalizationModule.getCurrentDisplayLanguage().getIdentifier() + ".helpPath", null);
        if (helpPath == null){
            helpPath = mySettingsModule.getSetting("language." + myLocalizationModule.getExternalIdentifier() + ".helpPath", null);
        }
        if (helpPath != null){
            // The path is built by plain concatenation, so the external save path must end with
            // its own separator: save path S, root "data", help path "help/en" and the default
            // file give S + "data/help/en/html/welcome.html". A URL is returned only when that
            // file exists, otherwise null.
            helpPath = mAppModule.provideExternalSavepath() + mySettingsModule.getSetting("application.data.root", "data") + "/" + helpPath + mySettingsModule.getSetting("wizard.welcome.filepath", "/html/welcome.html");
            File htmlFile = new File(helpPath);
            if (htmlFile.exists()){
                myResult = "file:///" + helpPath;
            }
        }

        return myResult;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A login success moves an attached wizard to its next page, and on the last page showNext
        // closes it.
        if (intent.getAction().equals("de.syritia.blaetterkatalog.android.login.success")) {
            if (mWizardFragment != null && mWizardFragment.isAdded()){
                mWizardFragment.showNext();
            }
        }
    }
}
