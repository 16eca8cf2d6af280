/*
 * Declares a localization module that manages three user choices: display language, catalog
 * language and target group. Each choice has its options, a current value, lookups by name or
 * identifier, and a fragment for picking it, which can run standalone or as a wizard step. The
 * module also translates keys, with optional placeholder replacement, supplies a Locale, registers
 * listeners for display-language changes and holds a HaxeObject callback.
 */
package de.syritia.blaetterkatalog.android.bkapp.localization.controller;

import android.os.Bundle;

import de.syritia.blaetterkatalog.android.bkapp.localization.model.CatalogLanguage;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.DisplayLanguage;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.IDisplayLanguageListener;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.TargetGroup;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.CatalogLanguageFragment;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.DisplayLanguageFragment;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.TargetGroupFragment;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.velritor.nme.HaxeObject;

public interface ILocalizationModule {
    /**
     * Identifiers of the settings that hold the three current choices.
     */
    String LOCALIZATION_SETTING_CATALOGLANG_IDENTIFIER = "bkcataloglanguage";
    String LOCALIZATION_SETTING_DISPLAYLANG_IDENTIFIER = "bkdisplaylanguage";
    String LOCALIZATION_SETTING_TARGETGROUP_IDENTIFIER = "bktargetgroup";

    /**
     * Fragment argument keys, one per fragment type, whose names match the pIsWizard flag taken by
     * the fragment providers below.
     */
    String LOCALIZATION_ARGUMENT_DISPLAYLANG_FRAGMENT_ISWIZARD = "argLocDispLangFragIsWizard";
    String LOCALIZATION_ARGUMENT_CATALOGLANG_FRAGMENT_ISWIZARD = "argLocCatLangFragIsWizard";
    String LOCALIZATION_ARGUMENT_TARGETGROUP_FRAGMENT_ISWIZARD = "argLocTrgtGrpFragIsWizard";

    HaxeObject getHxCallback();
    void setHxCallback(HaxeObject pCallback);

    List<DisplayLanguage> provideDisplayLanguages();
    DisplayLanguage getCurrentDisplayLanguage();
    boolean setCurrentDisplayLanguage(DisplayLanguage pDisplayLanguage);

    /**
     * Overloads take a key alone, a key with a placeholder, or a key with a placeholder and its
     * replacement.
     */
    String translate(String pKey);
    String translate(String pKey, String pPlaceholder);
    String translate(String pKey, String pPlaceHolder, String pReplecament);
    Locale getLocale();

    DisplayLanguageFragment provideDisplayLanguageFragment();
    DisplayLanguageFragment provideDisplayLanguageFragment(boolean pIsWizard);
    Bundle provideDisplayLanguageFragmentArguments();
    DisplayLanguage findDisplayLanguageByName(String pLanguageName);
    DisplayLanguage findDisplayLanguageByIdentifier(String pLangIdentifier);
    void registerDisplayLanguageListener(IDisplayLanguageListener pDisplayLanguageListener);
    void unregisterDisplayLanguageListener(IDisplayLanguageListener pDisplayLanguageListener);

    List<CatalogLanguage> provideCatalogLanguages();
    CatalogLanguage findCatalogLanguageByIdentifier(String pLangIdentifier);
    CatalogLanguage findCatalogLanguageByName(String pLanguageName);
    CatalogLanguage getCurrentCatalogLanguage();
    boolean setCurrentCatalogLanguage(CatalogLanguage pCatalogLanguage);
    CatalogLanguageFragment provideCatalogLanguageFragment();
    CatalogLanguageFragment provideCatalogLanguageFragment(boolean pIsWizard);

    /**
     * Target groups come as lists grouped under String keys, while provideCurrentTargetGroups
     * returns one list.
     */
    Map<String, List<TargetGroup>> provideTargetGroups();
    List<TargetGroup> provideCurrentTargetGroups();
    TargetGroup getCurrentTargetGroup();
    boolean setCurrentTargetGroup(TargetGroup pTargetGroup);
    TargetGroupFragment provideTargetGroupFragment();
    TargetGroupFragment provideTargetGroupFragment(boolean pIsWizard);
    Bundle provideTargetGroupFragmentArguments();
    TargetGroup findTargetGroupByName(String pTargetGroupName);
    /**
     * Lookup by identifier also needs a language identifier, unlike lookup by name.
     */
    TargetGroup findTargetGroupByIdentifier(String pTargetGroupIdentifier, String pLanguageIdentifier);
    void updateTargetgroupByGroupId(String pGroupIdentifier);

    String getExternalIdentifier();
}
