/*
 * Declares the contract of the wizard controller: it hands out the wizard fragment and its welcome
 * page together with their argument bundles, keeps a welcome URL and accepts a Haxe callback
 * object, while the constants give the log tag and argument keys.
 */
package de.syritia.blaetterkatalog.android.bkapp.wizard.controller;

import android.os.Bundle;

import de.syritia.blaetterkatalog.android.bkapp.wizard.view.WizardFragment;
import de.syritia.blaetterkatalog.android.bkapp.wizard.view.WizardWelcomeFragment;

import org.velritor.nme.HaxeObject;

public interface IWizardModule {

    String LOG_TAG = "WizardModule";
    String ARGUMENT_WIZARD_WELCOME_URL = "argWizWelcomeUrl";
    String ARGUMENT_WIZARD_LOGIN_HXCALLBACK = "argWizLoginHxCb";
    String ARGUMENT_WIZARD_LOCALIZATION_HXCALLBACK = "argWizLocHxCb";

    WizardFragment provideWizardFragment();

    WizardWelcomeFragment provideWizardWelcomeFragment();

    String getWelcomeUrl();

    void setWelcomeUrl(final String pWelcomeUrl);

    void setHxWizardCallback(final HaxeObject pHxWizardCallback);

    Bundle provideWizardWelcomeFragmentArguments();

    Bundle provideWizardFragmentArguments();

}
