/*
 * Tests the localization and settings modules together. The three choice screens, for display
 * language, catalog language and target group, show a ListView with the current entry checked;
 * tapping another entry stores its identifier in the preferences read through GameLayer.nmePrefs,
 * updates the module and closes the screen with an onFragmentClose callback. translate is checked
 * through its lookup order, an external lang file under the external save path before the built-in
 * strings, and getSetting through its own, mutable preferences, then nme preferences, then an
 * external bk.properties file, then the shipped values. Fresh module instances are built wherever
 * files written after start-up must be read.
 */
package de.syritia.blaetterkatalog.android.bkapp.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.ListView;

import com.cyrolio.au.motorhome.GameLayer;
import com.cyrolio.au.motorhome.MainActivity;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.LocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.DisplayLanguage;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.IDisplayLanguageListener;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.SettingsModule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {

    private MainActivity activity;
    private ILocalizationModule localization;
    private ISettingsModule settings;
    private final GameLayer gameLayer = new GameLayer();

    @Before
    public void setUp() {
        activity = GameLayer.start();
        localization = AppModule.getInstance().provideLocalizationModule();
        settings = AppModule.getInstance().provideSettingsModule();
        localization.setHxCallback(gameLayer);
    }

    /** Shows the screen, checks the current entry and taps the one named pName. */
    private ListView showAndTap(AbstractAppFragment pFragment, String[] pExpected, String pChecked, String pName) {
        GameLayer.show(activity, pFragment, "choice");
        final ListView list = GameLayer.find(pFragment.getView(), ListView.class);
        assertEquals(pExpected.length, list.getCount());
        for (int i = 0; i < pExpected.length; i++) {
            assertEquals(pExpected[i], list.getItemAtPosition(i));
        }
        // The checked position marks the current value before the tap.
        assertEquals(pChecked, list.getItemAtPosition(list.getCheckedItemPosition()));
        final int position = Arrays.asList(pExpected).indexOf(pName);
        // The child view, position and id are all the same index, as a tap on that row would pass
        // them.
        list.performItemClick(list.getChildAt(position), position, position);
        // Idles 600 ms rather than 0; the callers check that the screen has closed right after
        // this returns.
        GameLayer.idle(600);
        return list;
    }

    @Test
    public void displayLanguageTapChangesStoresReportsAndCloses() {
        final List<String> heard = new ArrayList<String>();
        // The listener collects each identifier it is told about, so the test can prove exactly
        // one change event fires.
        localization.registerDisplayLanguageListener(new IDisplayLanguageListener() {
            @Override
            public void onDisplayLanguageChanged(DisplayLanguage pDisplayLanguage) {
                heard.add(pDisplayLanguage.getIdentifier());
            }
        });
        final AbstractAppFragment screen = localization.provideDisplayLanguageFragment();
        // Before the tap the interface is English, so the title comes back in English.
        assertEquals("Language", screen.getFragmentTitle());

        // Starting from English, tapping Deutsch switches the display language.
        showAndTap(screen, new String[]{"Deutsch", "English"}, "English", "Deutsch");

        assertEquals("de", localization.getCurrentDisplayLanguage().getIdentifier());
        assertEquals("de", GameLayer.nmePrefs().getString("bkdisplaylanguage", null));
        // The JVM default locale follows the chosen display language.
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("[de]", heard.toString());
        assertFalse(screen.isAdded());
        assertEquals("[onFragmentClose[]]", gameLayer.calls.toString());
        // After the change translate answers in German, so translations follow the new display
        // language.
        assertEquals("Sprachauswahl", localization.translate("localization.fragment.displaylanguage.title"));
    }

    @Test
    public void catalogLanguageTapChangesStoresAndCloses() {
        final AbstractAppFragment screen = localization.provideCatalogLanguageFragment();
        // Catalog entries are country names whose identifiers are country codes, so tapping the
        // second stores AT.
        showAndTap(screen, new String[]{"Deutschland", "\u00d6sterreich"}, "Deutschland", "\u00d6sterreich");

        assertEquals("AT", localization.getCurrentCatalogLanguage().getIdentifier());
        assertEquals("AT", GameLayer.nmePrefs().getString("bkcataloglanguage", null));
        assertFalse(screen.isAdded());
        assertEquals("[onFragmentClose[]]", gameLayer.calls.toString());
    }

    @Test
    public void targetGroupTapChangesStoresAndReportsAfterClosing() {
        final AbstractAppFragment screen = localization.provideTargetGroupFragment();
        // Tapping the second target group stores the identifier dealer.
        showAndTap(screen, new String[]{"Privatkunden", "H\u00e4ndler"}, "Privatkunden", "H\u00e4ndler");

        assertEquals("dealer", localization.getCurrentTargetGroup().getIdentifier());
        assertEquals("dealer", GameLayer.nmePrefs().getString("bktargetgroup", null));
        assertFalse(screen.isAdded());
        assertEquals("[onFragmentClose[]]", gameLayer.calls.toString());
    }

    @Test
    public void closeIconClosesWithoutAChange() {
        final AbstractAppFragment screen = localization.provideDisplayLanguageFragment();
        GameLayer.show(activity, screen, "choice");
        // Closing through the toolbar icon leaves the display language at its default, en.
        GameLayer.tapClose(screen.getView());

        assertFalse(screen.isAdded());
        assertEquals("en", localization.getCurrentDisplayLanguage().getIdentifier());
        assertEquals("[onFragmentClose[]]", gameLayer.calls.toString());
    }

    @Test
    public void withoutCatalogLanguagesTheExternalIdentifierIsTheDisplayLanguage() throws Exception {
        // A copy of the settings without a catalog language list makes the module use the display
        // language, en here, as its external identifier.
        final ISettingsModule noCatalogs = GameLayer.settingsWith(settings, "language.catalog.list", null);
        assertEquals("en", new LocalizationModule(AppModule.getInstance(), noCatalogs).getExternalIdentifier());
    }

    @Test
    public void translateAsksExternalFileThenResourcesThenAsset() throws Exception {
        // With no external file, these keys come from the built-in English strings.
        assertEquals("Next", localization.translate("wizard.menu.btn.next"));
        assertEquals("Language", localization.translate("localization.fragment.displaylanguage.title"));
        // The two-argument form returns the given default for an unknown key.
        assertEquals("fallback", localization.translate("no.such.key", "fallback"));
        // Asking for fr with a null default yields null, so no English text is used in its place.
        assertNull(localization.translate("feedback.title", null, "fr"));

        // The external file lives under data/localization/lang and is named by language code.
        final File lang = new File(AppModule.getInstance().provideExternalSavepath() + "data/localization/lang/en.xml");
        lang.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(lang)) {
            out.write(("<inc><string key=\"feedback.title\" value=\"Tell us\"/>"
                    + "<string key=\"wizard.menu.btn.next\" value=\"Onward\"/></inc>").getBytes("UTF-8"));
        }
        // A new module is built so the file written above is read; the module from start-up is not
        // asked again.
        final ILocalizationModule fresh = new LocalizationModule(AppModule.getInstance(), settings);
        // External entries win for the keys they contain, while the title key, absent from the
        // file, still comes from the built-in strings.
        assertEquals("Tell us", fresh.translate("feedback.title"));
        assertEquals("Onward", fresh.translate("wizard.menu.btn.next"));
        assertEquals("Language", fresh.translate("localization.fragment.displaylanguage.title"));
    }

    @Test
    public void settingsChainAsksMutablePrefsThenNmePrefsThenExternalFileThenAsset() throws Exception {
        // Value from the shipped settings while no override exists.
        assertEquals("motorhome", settings.getSetting("gcm.server.mandator"));
        assertEquals("dflt", settings.getSetting("no.such.key", "dflt"));
        // The mutable preference file name is itself a setting, and matches the name read back
        // below.
        assertEquals("bkAppMutablePrefs", settings.getApplicationSetting("settings.provider.mutable.prefidentifier", null));

        final File external = new File(AppModule.getInstance().provideExternalSavepath() + "data/localization/bk.properties");
        external.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(external)) {
            // The value is written with quotes; the read-back shows they are stripped.
            out.write("gcm.server.mandator=\"external\"\n".getBytes("UTF-8"));
        }
        // Fresh instance so the new properties file is read.
        final ISettingsModule fresh = new SettingsModule(AppModule.getInstance());
        assertEquals("external", fresh.getSetting("gcm.server.mandator"));

        // An nme preference outranks the external file.
        fresh.putString("gcm.server.mandator", "nme", ISettingsModule.PERSISTENCE_PREFERENCES_NME);
        assertEquals("nme", GameLayer.nmePrefs().getString("gcm.server.mandator", null));
        assertEquals("nme", fresh.getSetting("gcm.server.mandator"));

        // A mutable preference outranks the nme preference.
        fresh.putString("gcm.server.mandator", "mutable", ISettingsModule.PERSISTENCE_PREFERENCES);
        assertEquals("mutable", activity.getSharedPreferences("bkAppMutablePrefs", Context.MODE_PRIVATE).getString("gcm.server.mandator", null));
        assertEquals("mutable", fresh.getSetting("gcm.server.mandator"));

        // Removing both preferences falls back to the external file again.
        fresh.removeString("gcm.server.mandator", ISettingsModule.PERSISTENCE_PREFERENCES);
        fresh.removeString("gcm.server.mandator", ISettingsModule.PERSISTENCE_PREFERENCES_NME);
        assertEquals("external", fresh.getSetting("gcm.server.mandator"));

        for (int mode : new int[]{ISettingsModule.PERSISTENCE_PREFERENCES, ISettingsModule.PERSISTENCE_PREFERENCES_NME}) {
            // Storing null in either preference makes getSetting return null even when a default
            // is given, so a stored null counts as a value; removing it afterwards restores the
            // normal lookup.
            fresh.putString("feedback.url", null, mode);
            assertNull(fresh.getSetting("feedback.url", "dflt"));
            fresh.removeString("feedback.url", mode);
        }
    }
}
