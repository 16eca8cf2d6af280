/*
 * Robolectric tests for the setup wizard fragment. Each test starts the activity, gets a wizard
 * module from the app module, sets the shared GameLayer recorder as its callback and gives it a
 * welcome page, then shows the fragment under a fixed tag. Helpers find views inside the fragment
 * by type through GameLayer.find, fire the toolbar's next action and collect the tab labels. Each
 * interaction is followed by GameLayer.idle so that posted work runs before the assertions.
 * Callbacks are checked through the recorder's calls list, whose string form names each callback
 * with its arguments.
 */
package de.syritia.blaetterkatalog.android.bkapp.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.webkit.WebView;

import com.cyrolio.au.motorhome.GameLayer;
import com.cyrolio.au.motorhome.MainActivity;
import com.cyrolio.au.motorhome.R;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.wizard.controller.IWizardModule;
import de.syritia.blaetterkatalog.android.bkapp.wizard.view.WizardFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Installs GameLayer's TabHost and TabSpec shadow classes for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameLayer.RealTabHost.class, GameLayer.RealTabSpec.class})
public class WizardTest {

    private MainActivity activity;
    private IWizardModule wizardModule;
    private WizardFragment wizard;
    // Records the wizard callbacks; it starts empty in each test because JUnit creates a new
    // instance for every test method.
    private final GameLayer gameLayer = new GameLayer();

    @Before
    public void setUp() {
        activity = GameLayer.start();
        wizardModule = AppModule.getInstance().provideWizardModule();
        // Registering the recorder here lets the tests see onFragmentClose in gameLayer.calls.
        wizardModule.setHxWizardCallback(gameLayer);
        wizardModule.setWelcomeUrl("http://localhost/welcome.html");
        wizard = wizardModule.provideWizardFragment();
        // The language-change test looks up this tag to show that the wizard under it is still the
        // same instance.
        GameLayer.show(activity, wizard, "frag_wiz_tag");
    }

    private ViewPager pager() {
        return GameLayer.find(wizard.getView(), ViewPager.class);
    }

    private MenuItem nextItem() {
        return GameLayer.find(wizard.getView(), Toolbar.class).getMenu().findItem(R.id.wizard_fragment_menu_next);
    }

    // Fires the next item through the menu, as a tap would, then idles the looper so the page
    // change or the close is applied before the caller asserts.
    private void tapNext() {
        GameLayer.find(wizard.getView(), Toolbar.class).getMenu().performIdentifierAction(R.id.wizard_fragment_menu_next, 0);
        GameLayer.idle(0);
    }

    // Builds a pipe-terminated string from the first TextView in each tab indicator; five tabs
    // give "Welcome|Language|Country|Login|Target group|".
    private String tabTitles() {
        final TabWidget tabs = GameLayer.find(wizard.getView(), TabWidget.class);
        final StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(GameLayer.find(tabs.getChildTabViewAt(i), TextView.class).getText()).append('|');
        }
        return titles.toString();
    }

    @Test
    public void pagesInOrderNextMovesOnFinishClosesWithCallback() {
        assertEquals("Welcome|Language|Country|Login|Target group|", tabTitles());
        assertEquals("Setup", GameLayer.find(wizard.getView(), Toolbar.class).getTitle().toString());
        assertEquals(0, pager().getCurrentItem());
        assertEquals("Next", nextItem().getTitle().toString());
        final WebView welcome = GameLayer.find(pager(), WebView.class);
        assertEquals("http://localhost/welcome.html", shadowOf(welcome).getLastLoadedUrl());

        // Four taps walk through pages 1 to 4, and after each tap the pager and the tab host must
        // report the same index.
        for (int page = 1; page < 5; page++) {
            tapNext();
            assertEquals(page, pager().getCurrentItem());
            assertEquals(page, GameLayer.find(wizard.getView(), TabHost.class).getCurrentTab());
        }
        // On the last page the next item reads Finish, and no callback has been recorded yet.
        assertEquals("Finish", nextItem().getTitle().toString());
        assertTrue(gameLayer.calls.isEmpty());

        // One more tap on the last page removes the fragment and records exactly one
        // onFragmentClose with no arguments.
        tapNext();
        assertFalse(wizard.isAdded());
        assertEquals("[onFragmentClose[]]", gameLayer.calls.toString());
    }

    @Test
    public void tabTapMovesThePagerAndCloseIconClosesWithCallback() {
        // Clicking the tab at index 2 moves the pager to the same index, so tabs drive the pager
        // as well as following it.
        GameLayer.find(wizard.getView(), TabWidget.class).getChildTabViewAt(2).performClick();
        GameLayer.idle(0);
        assertEquals(2, pager().getCurrentItem());

        // The toolbar close icon ends the wizard with the same single callback as Finish.
        GameLayer.tapClose(GameLayer.find(wizard.getView(), Toolbar.class));
        assertFalse(wizard.isAdded());
        assertEquals("[onFragmentClose[]]", gameLayer.calls.toString());
    }

    @Test
    public void welcomePageFromExternalDataWinsOverTheGivenUrl() throws Exception {
        // The welcome file only has to exist, so an empty file is written under the external save
        // path's data/en/html folder. Once it exists, getWelcomeUrl returns a file URL for it
        // instead of the configured page.
        final File page = new File(AppModule.getInstance().provideExternalSavepath() + "data/en/html/welcome.html");
        page.getParentFile().mkdirs();
        new FileOutputStream(page).close();
        assertEquals("file:///" + page.getPath(), wizardModule.getWelcomeUrl());
    }

    @Test
    public void displayLanguageChangeRebuildsTheWizardUnderItsTag() {
        // Moves to page 1 and takes the language list from the adapter's fragment there; clicking
        // entry 0 selects "de", as the next assertion shows.
        pager().setCurrentItem(1);
        GameLayer.idle(0);
        final ListView languages = GameLayer.find(((FragmentPagerAdapter) pager().getAdapter()).getItem(1).getView(), ListView.class);
        languages.performItemClick(null, 0, 0);
        GameLayer.idle(0);
        assertEquals("de", AppModule.getInstance().provideLocalizationModule().getCurrentDisplayLanguage().getIdentifier());

        // After the language change, the tag still finds the original instance and it stays added.
        // Its tabs, next label and title now come from German resources, and no callback is
        // recorded.
        assertSame(wizard, activity.getSupportFragmentManager().findFragmentByTag("frag_wiz_tag"));
        assertTrue(wizard.isAdded());
        assertEquals("Willkommen|Sprachauswahl|L\u00e4nderauswahl|Anmeldung|Zielgruppenauswahl|", tabTitles());
        assertEquals("Weiter", nextItem().getTitle().toString());
        assertEquals("Einrichtung", GameLayer.find(wizard.getView(), Toolbar.class).getTitle().toString());
        assertTrue(gameLayer.calls.isEmpty());
    }

    @Test
    public void loginSuccessBroadcastMovesToTheNextPage() {
        // The pager is captured first to show that the login-success broadcast moves the existing
        // pager from page 0 to 1 instead of recreating the view.
        final ViewPager before = pager();
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("de.syritia.blaetterkatalog.android.login.success"));
        GameLayer.idle(0);
        assertSame(before, pager());
        assertEquals(1, pager().getCurrentItem());
        assertNotNull(nextItem());
    }
}
