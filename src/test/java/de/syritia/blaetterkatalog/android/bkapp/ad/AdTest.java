/*
 * Drives the ad module end to end against a local HTTP server on port 18090. A plist is fetched,
 * the zip it names is unpacked under the external save path, the plist is cached, and an
 * AdFragment is added under a fixed tag with a WebView showing the logged-out page. Each test
 * starts the activity through GameLayer, registers its own GameLayer as the module's callback, and
 * reads results back from the fragment manager and the file system. The cases cover the cache when
 * the source is unreachable, version comparison with the cached plist, adding after state save,
 * integer versions, the wizard blocking the ad, and link handling.
 */
package de.syritia.blaetterkatalog.android.bkapp.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.cyrolio.au.motorhome.GameLayer;
import com.cyrolio.au.motorhome.MainActivity;
import com.cyrolio.au.motorhome.R;

import de.syritia.blaetterkatalog.android.bkapp.ad.controller.IAdModule;
import de.syritia.blaetterkatalog.android.bkapp.ad.model.AdPlist;
import de.syritia.blaetterkatalog.android.bkapp.ad.view.AdFragment;
import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velritor.nme.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

    /**
     * Port 18090 serves the ad content; the unreachable-source test points at port 18099 instead.
     */
    private static final String PLIST = "http://localhost:18090/content/ad/ad.plist";

    private MainActivity activity;
    private IAdModule ads;
    /**
     * Records each callback the module makes as its name followed by its arguments in brackets, so
     * tests compare the whole sequence as one string.
     */
    private final GameLayer gameLayer = new GameLayer();

    @Before
    public void setUp() {
        activity = GameLayer.start();
        ads = AppModule.getInstance().provideAdModule();
        // The field is created per test instance, so each test starts with an empty record of
        // calls.
        ads.setHxCallback(gameLayer);
    }

    /** Loads the plist as the game layer does and waits for the ad (null when none comes). */
    private AdFragment load(String pSource) {
        ads.loadAdPlist(pSource, activity);
        // A null result after pumping is how the wizard test detects that no ad was added at all.
        GameLayer.pump(() -> ad() != null);
        return ad();
    }

    private AdFragment ad() {
        // The fragment is found by the tag the module adds it under rather than kept from the load
        // call, so a removed ad reads as null.
        return (AdFragment) activity.getSupportFragmentManager().findFragmentByTag(IAdModule.FRAGMENT_ADVERTISEMENT_TAG);
    }

    private static String read(String pFileUrl) throws Exception {
        return new String(Files.readAllBytes(new File(pFileUrl.substring("file:///".length())).toPath()), "UTF-8");
    }

    private String dataDir() {
        // Root of the unpacked pages; the logged-out and logged-in pages sit in subfolders of it.
        return AppModule.getInstance().provideExternalSavepath() + "data/ad/html/private/";
    }

    @Test
    public void fetchesUnzipsCachesShowsAndClosesWithCallback() throws Exception {
        final AdFragment ad = load(PLIST);

        // With no stored login the fragment shows the loggedOut page, while the loggedIn page is
        // unpacked beside it.
        assertTrue(ad.getUrl().endsWith("/data/ad/html/private/loggedOut/index.html"));
        assertTrue(read(ad.getUrl()).contains("10% off"));
        assertTrue(new File(dataDir() + "loggedIn/index.html").isFile());
        // The WebView must have loaded the very URL the fragment reports.
        assertEquals(ad.getUrl(), shadowOf(GameLayer.find(ad.getView(), WebView.class)).getLastLoadedUrl());
        // The cached plist copy must name the zip, which shows it was written after the fetch.
        assertTrue(new String(Files.readAllBytes(new File(ads.getAdPlistCachePath()).toPath()), "UTF-8").contains("html.zip"));

        ad.getView().findViewById(R.id.ad_fragment_button_close).performClick();
        // Runs pending work so the removal and the callback have happened before isAdded and the
        // calls are checked.
        GameLayer.idle(0);
        assertFalse(ad.isAdded());
        assertEquals("[onAdvertisementClose[]]", gameLayer.calls.toString());
    }

    @Test
    public void unreachableSourceShowsTheCachedAd() throws Exception {
        // The first load fills the cache and is closed, so the second load can add a new fragment
        // under the same tag.
        load(PLIST).getView().findViewById(R.id.ad_fragment_button_close).performClick();
        GameLayer.idle(0);

        // With the source on port 18099 not reachable, the ad still shows the offer text, so it
        // came from the cached plist and pages.
        final AdFragment ad = load("http://localhost:18099/ad.plist");
        assertTrue(read(ad.getUrl()).contains("10% off"));
    }

    /**
     * Writes a cached plist with the given version that names the same zip, and replaces the
     * logged-out page with a marker text. A later read then shows whether a download overwrote the
     * page.
     */
    private void cache(int pVersion) throws Exception {
        final AdPlist cached = new AdPlist();
        cached.setVersion(pVersion);
        cached.setUrl("http://localhost:18090/content/ad/html.zip");
        cached.setData("html");
        assertTrue(ads.persistAdPlist(cached));
        final File page = new File(dataDir() + "loggedOut/index.html");
        page.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(page)) {
            out.write("cached ad".getBytes("UTF-8"));
        }
    }

    @Test
    public void equalOrNewerCacheSkipsTheDownloadAnOlderOneIsReplaced() throws Exception {
        // A cached version 2 counts as equal or newer than the served plist, so nothing is
        // downloaded and the marker page stays.
        cache(2);
        AdFragment ad = load(PLIST);
        assertEquals("cached ad", read(ad.getUrl()));
        ad.getView().findViewById(R.id.ad_fragment_button_close).performClick();
        GameLayer.idle(0);

        // A cached version 1 is older, so the zip is fetched again and the offer text replaces the
        // marker.
        cache(1);
        ad = load(PLIST);
        assertTrue(read(ad.getUrl()).contains("10% off"));
    }

    @Test
    public void adArrivingAfterTheActivitySavedItsStateIsStillAdded() {
        // After onSaveInstanceState an ordinary fragment commit throws IllegalStateException, so
        // this checks the ad is still added when it arrives afterwards.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, new Bundle());
        assertNotNull(load(PLIST));
    }

    @Test
    public void plistWithAnIntegerVersionIsRead() throws Exception {
        final File plist = new File(activity.getCacheDir(), "ad.plist");
        try (FileOutputStream out = new FileOutputStream(plist)) {
            // A hand-written plist whose version is an integer element; the module must still
            // parse it and show the ad from the named zip.
            out.write(("<plist version=\"1.0\"><dict><key>version</key><integer>3</integer>"
                    + "<key>url</key><string>http://localhost:18090/content/ad/html.zip</string>"
                    + "<key>data</key><string>html</string></dict></plist>").getBytes("UTF-8"));
        }
        // A plain file path, not an http URL, is accepted as the plist source.
        assertNotNull(load(plist.getPath()));
    }

    @Test
    public void noAdOverTheWizardAndLoggedInUsersGetTheirPage() throws Exception {
        // With a fragment tagged frag_wiz_tag in the container, the load must add no ad but still
        // unpack the pages.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new Fragment(), "frag_wiz_tag").commitNow();
        assertNull(load(PLIST));
        assertTrue(new File(dataDir() + "loggedOut/index.html").isFile());

        GameActivity.setUserPreference("loginUsername", "demo");
        // The password is stored encrypted with the app's own cryption, so the module finds a
        // complete stored login.
        GameActivity.setUserPreference("loginPassword", new String(AppModule.getInstance().provideHxCompatCryption().encrypt("secret".getBytes("UTF-8")), "UTF-8"));
        // Once username and password are stored, provideAdFragment picks the loggedIn page.
        assertTrue(((AdFragment) ads.provideAdFragment()).getUrl().endsWith("/loggedIn/index.html"));
    }

    @Test
    public void httpLinkOpensTheBrowserAndClosesTheAd() throws Exception {
        final AdFragment ad = load(PLIST);
        final WebView page = GameLayer.find(ad.getView(), WebView.class);
        // Returning true means the WebView does not load the link itself; the module starts an
        // activity for it and closes the ad instead.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost:18090/content/ad/offer.html"));
        GameLayer.idle(0);

        // Robolectric records started activities, so the browser intent can be read without
        // anything being launched.
        final Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://localhost:18090/content/ad/offer.html", browser.getDataString());
        assertFalse(ad.isAdded());
        assertEquals("[onAdvertisementClose[]]", gameLayer.calls.toString());
    }
}
