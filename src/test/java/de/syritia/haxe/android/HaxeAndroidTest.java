/*
 * Robolectric tests for the web content screens, the device info JSON and the zip downloader, all
 * fetching from a content server on localhost. The web tests show a page either as a fragment
 * under a tag or as a dialog opened through BkWebviewInterface. They then call the page's
 * WebViewClient directly to check how special links are handled. The zip tests block on
 * ZipDownloadTask's result, idle the looper so the progress callbacks run, and read getProgress.
 * They expect 100 on success, -1 for a bad download and -2 after cancelling.
 */
package de.syritia.haxe.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.cyrolio.au.motorhome.GameLayer;
import com.cyrolio.au.motorhome.MainActivity;
import com.cyrolio.au.motorhome.R;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.view.BKWebviewFragment;
import de.syritia.haxe.android.webview.BkWebviewInterface;
import de.syritia.haxe.android.ziploader.ZipDownloadTask;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HaxeAndroidTest {

    /**
     * Base of every content address; the tests append relative paths such as pages/help.html or
     * issue.zip.
     */
    private static final String CONTENT = "http://localhost:18090/content/";

    /**
     * Gives each zip test fresh target folders that are deleted after the test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = GameLayer.start();
    }

    @Test
    public void webPageScreenShowsTitleAndPageOpensMailAndClosesByPopping() {
        final BKWebviewFragment page = AppModule.getInstance().provideWebviewFragment();
        page.setUrl(CONTENT + "pages/help.html");
        page.setFragmentTitle("Help");
        GameLayer.show(activity, page, "webview");

        assertEquals("Help", GameLayer.find(page.getView(), Toolbar.class).getTitle().toString());
        final WebView web = GameLayer.find(page.getView(), WebView.class);
        assertEquals(CONTENT + "pages/help.html", shadowOf(web).getLastLoadedUrl());
        // A mail link passed to the client must be claimed (true) and must start a chooser
        // activity. The chooser wraps an intent whose data string is that same link.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:service@localhost"));
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto:service@localhost", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // The close control removes the page, so it is no longer added afterwards.
        GameLayer.tapClose(page.getView());
        assertFalse(page.isAdded());
    }

    @Test
    public void webDialogShowsThePageAndClosesByButtonOrBkLink() {
        BkWebviewInterface.launchWebview(activity, CONTENT + "pages/help.html");
        GameLayer.idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final WebView web = dialog.findViewById(R.id.bkwebview_webview);
        assertEquals(CONTENT + "pages/help.html", shadowOf(web).getLastLoadedUrl());
        // The dialog's close button dismisses it at once, without idling.
        dialog.findViewById(R.id.bkwebview_topbar_button_close).performClick();
        assertFalse(dialog.isShowing());

        BkWebviewInterface.launchWebview(activity, CONTENT + "pages/help.html");
        GameLayer.idle(0);
        dialog = ShadowDialog.getLatestDialog();
        final WebView second = dialog.findViewById(R.id.bkwebview_webview);
        // Turns on Robolectric's check that started activities resolve. The mail link must still
        // be claimed and must leave the dialog showing, while the bk close link dismisses it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(second).getWebViewClient().shouldOverrideUrlLoading(second, "mailto:service@localhost"));
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(second).getWebViewClient().shouldOverrideUrlLoading(second, "bk://close"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void webDialogNeedsAUrlAndAnActivity() {
        // An empty address and a non-activity context are each refused, so neither call shows a
        // dialog.
        BkWebviewInterface.launchWebview(activity, "");
        BkWebviewInterface.launchWebview(RuntimeEnvironment.getApplication(), CONTENT + "pages/help.html");
        GameLayer.idle(0);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void deviceInfoDescribesTheDevice() throws Exception {
        // getDeviceInfos returns JSON text; the expected values are those of the Robolectric
        // device the test runs on.
        final JSONObject info = new JSONObject(DeviceInfo.getDeviceInfos());
        assertEquals(35, info.getInt("sdkVersion"));
        assertEquals("robolectric", info.getString("device"));
        assertTrue(info.getString("systemVersion").startsWith("15_"));
    }

    /**
     * Runs one download to the end: get blocks until the background work finishes, then idle lets
     * the posted progress and result run so getProgress is final.
     */
    private ZipDownloadTask load(String pUrl, File pTarget) throws Exception {
        final ZipDownloadTask task = new ZipDownloadTask();
        task.execute(pUrl, pTarget.getPath()).get();
        GameLayer.idle(0);
        return task;
    }

    /**
     * After an issue download, html/index.html and summary.xml lie directly in the target, and a
     * journal download puts index.html directly in its target.
     */
    @Test
    public void zipLoaderUnpacksAndDropsTheEntryPrefixExceptForJournals() throws Exception {
        final File target = folder.newFolder("issue");
        assertEquals(100.0, load(CONTENT + "issue.zip", target).getProgress(), 0);
        assertTrue(new File(target, "html/index.html").isFile());
        assertTrue(new File(target, "summary.xml").isFile());

        final File journal = folder.newFolder("journal");
        assertEquals(100.0, load(CONTENT + "journal.zip", journal).getProgress(), 0);
        assertTrue(new File(journal, "index.html").isFile());
    }

    @Test
    public void zipLoaderReportsBadUrlsBadEntriesAndCancelling() throws Exception {
        // A missing archive and an archive with bad entries both end with progress -1.
        assertEquals(-1.0, load("http://localhost:18090/content/missing.zip", folder.newFolder("a")).getProgress(), 0);
        assertEquals(-1.0, load(CONTENT + "ad/html.zip", folder.newFolder("b")).getProgress(), 0);

        // Copies journal.zip into memory byte by byte so that it can be served again without a
        // length header.
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (InputStream in = new URL(CONTENT + "journal.zip").openStream()) {
            for (int b; (b = in.read()) != -1; ) {
                zip.write(b);
            }
        }
        // Port 0 picks a free port. A response length of 0 makes the JDK server send a chunked
        // body, so the client never learns the total size.
        final HttpServer noLength = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        noLength.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                zip.writeTo(out);
            }
        });
        noLength.start();
        final List<Integer> published = new ArrayList<Integer>();
        // This subclass records every published progress value; with no known length, the only
        // value published must be 100.
        final ZipDownloadTask unsized = new ZipDownloadTask() {
            @Override
            protected void onProgressUpdate(Integer... pValues) {
                published.add(pValues[0]);
                super.onProgressUpdate(pValues);
            }
        };
        unsized.execute("http://localhost:" + noLength.getAddress().getPort() + "/journal.zip", folder.newFolder("c").getPath()).get();
        GameLayer.idle(0);
        // The server is stopped only after get has returned, so the download has already finished.
        noLength.stop(0);
        assertEquals("[100]", published.toString());

        // Cancelling a task that was never executed still leaves progress at -2 once the looper
        // idles.
        final ZipDownloadTask task = new ZipDownloadTask();
        task.cancelDownload();
        GameLayer.idle(0);
        assertEquals(-2.0, task.getProgress(), 0);
    }
}
