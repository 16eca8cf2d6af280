/*
 * Exercises the article reader: given a summary XML and a starting article URI, the module builds
 * an ArticleViewFragment whose ViewPager has one slide per article in read order, each WebView
 * loading the article URL with the device udid appended. Tests show the fragment through
 * GameLayer, inspect the adapter, toolbar and WebView settings, and check the single notify
 * callback on close. The parsing tests write summary files into a temporary folder and read them
 * back with ArticleListReader, covering the offline rewrite to local html pages and the fallbacks
 * for bad values and unknown elements.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.cyrolio.au.motorhome.GameLayer;
import com.cyrolio.au.motorhome.MainActivity;
import com.cyrolio.au.motorhome.R;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.articleview.controller.IArticleViewModule;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.Article;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.ArticleListReader;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.ArticleListWriter;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.ArticleViewSlidePagerAdapter;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.Issue;
import de.syritia.blaetterkatalog.android.bkapp.articleview.view.ArticleViewFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleViewTest {

    /**
     * Served by the local HTTP server; the summary.xml there lists the three articles the reader
     * test expects.
     */
    private static final String CONTENT = "http://localhost:18090/content/articles/";

    /**
     * Each test gets a fresh folder, so summary() can create summary.xml without finding an older
     * file of that name.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private IArticleViewModule articles;
    private final GameLayer gameLayer = new GameLayer();

    @Before
    public void setUp() {
        activity = GameLayer.start();
        articles = AppModule.getInstance().provideArticleViewModule();
        articles.setHxCallback(gameLayer);
    }

    private ArticleViewFragment showReader() {
        final ArticleViewFragment reader = articles.provideArticleViewFragment();
        // The fragment must be attached before its view, pager and toolbar exist, so tests look
        // them up only after this.
        GameLayer.show(activity, reader, "article");
        return reader;
    }

    private static String loadedUrl(ArticleViewSlidePagerAdapter pAdapter, int pPosition) {
        // Robolectric's WebView shadow remembers the last URL passed to loadUrl, which is how each
        // slide's request is checked.
        return shadowOf(pAdapter.getSlideFragmentAtPosition(pPosition).getWebview()).getLastLoadedUrl();
    }

    @Test
    public void readerShowsTheIssueInReadOrderAndSizesTextAndReportsOnClose() {
        articles.setSummaryUri(CONTENT + "summary.xml");
        // The query a=1 is kept and the udid is appended with an ampersand, as the loaded URLs
        // below show.
        articles.setArticleUri(CONTENT + "html/102.html?a=1");
        articles.setArticleId("102");
        final ArticleViewFragment reader = showReader();

        final ViewPager pager = reader.getView().findViewById(R.id.articleview_viewpager);
        final ArticleViewSlidePagerAdapter adapter = (ArticleViewSlidePagerAdapter) pager.getAdapter();
        // Page titles are the articles' page numbers, 4, 8 and 12, ordered by read order.
        assertEquals(3, adapter.getCount());
        assertEquals("4 8 12", adapter.getPageTitle(0) + " " + adapter.getPageTitle(1) + " " + adapter.getPageTitle(2));
        // Article 102 is second in read order, so the pager opens at index 1 and the toolbar names
        // its page 8.
        assertEquals(1, pager.getCurrentItem());
        final Toolbar toolbar = reader.getView().findViewById(R.id.articleview_toolbar);
        assertEquals("Page 8", toolbar.getTitle().toString());
        assertEquals(CONTENT + "html/101.html?a=1&udid=device-1", loadedUrl(adapter, 0));
        assertEquals(CONTENT + "html/102.html?a=1&udid=device-1", loadedUrl(adapter, 1));

        // One decrease from 200 gives 180, so a step is 20 points; five increases reach the 200
        // cap, after which the increase item is disabled.
        for (int i = 0; i < 5; i++) {
            toolbar.getMenu().performIdentifierAction(R.id.articleview_menu_increase, 0);
        }
        assertEquals(200, adapter.getSlideFragmentAtPosition(1).getWebview().getSettings().getTextZoom());
        assertFalse(toolbar.getMenu().findItem(R.id.articleview_menu_increase).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.articleview_menu_decrease, 0);
        assertEquals(180, adapter.getSlideFragmentAtPosition(1).getWebview().getSettings().getTextZoom());
        assertTrue(toolbar.getMenu().findItem(R.id.articleview_menu_increase).isEnabled());

        // Switching slides updates the title and carries the chosen zoom, 180, over to the new
        // slide's WebView.
        pager.setCurrentItem(2);
        GameLayer.idle(0);
        assertEquals("Page 12", toolbar.getTitle().toString());
        assertEquals(180, adapter.getSlideFragmentAtPosition(2).getWebview().getSettings().getTextZoom());

        // The close callback reports the page of the slide shown last, 12, not the page the reader
        // opened on.
        GameLayer.tapClose(reader.getView());
        assertFalse(reader.isAdded());
        assertEquals("[notify[12]]", gameLayer.calls.toString());
    }

    @Test
    public void withoutASummaryTheSingleArticleIsShown() {
        // No summary URI is set in this test, so the reader falls back to one slide for the given
        // article.
        articles.setArticleUri(CONTENT + "html/103.html?a=1");
        articles.setArticleId("103");
        final ArticleViewFragment reader = showReader();

        final ViewPager pager = reader.getView().findViewById(R.id.articleview_viewpager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(CONTENT + "html/103.html?a=1&udid=device-1", loadedUrl((ArticleViewSlidePagerAdapter) pager.getAdapter(), 0));
    }

    private File summary(String pArticles) throws Exception {
        final File file = folder.newFile("summary.xml");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Wraps the given article elements in an issue with id 7 inside a summary root
            // element.
            out.write(("<summary><issue id=\"7\"><name value=\"Spring\"/><evt value=\"2027-03-01\"/>" + pArticles
                    + "</issue></summary>").getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void offlineRewritePointsEachArticleAtItsLocalPage() throws Exception {
        final File file = summary("<article id=\"5\"><page value=\"2\"/><url value=\"http://x/5?a=1\"/><readorder value=\"1\"/></article>"
                + "<article id=\"6\"><page value=\"3\"/><url value=\"http://x/6?a=1\"/><readorder value=\"2\"/></article>");
        // The rewrite points each article at html/<id>.html beside the summary file, keeping its
        // page and read order.
        articles.modifyOfflineSummaryXml(file.getPath());

        final Issue issue = new ArticleListReader().loadArticles(file.getPath());
        assertEquals(7, issue.getId());
        assertEquals("file://" + folder.getRoot().getPath() + "/html/5.html", issue.getArticles().get(0).getUrl());
        assertEquals("file://" + folder.getRoot().getPath() + "/html/6.html", issue.getArticles().get(1).getUrl());
        assertEquals(3, issue.getArticles().get(1).getPage());

        // A writer given only a destination must leave the file readable with both articles still
        // in it.
        final ArticleListWriter nothingToWrite = new ArticleListWriter();
        nothingToWrite.setFileDestinationPath(file.getPath());
        nothingToWrite.saveXmlString();
        assertEquals(2, new ArticleListReader().loadArticles(file.getPath()).getArticles().size());
    }

    @Test
    public void summaryParsingSortsByReadOrderAndFallsBackOnBadValues() throws Exception {
        // Article x has a non-numeric id and readorder, article 3 a non-numeric page, and an
        // article nested in an unknown element should be ignored.
        final File file = summary("<article id=\"x\"><page value=\"9\"/><url value=\"u9\"/><readorder value=\"?\"/></article>"
                + "<unknown><article id=\"99\"/></unknown>"
                + "<article id=\"3\"><page value=\"?\"/><url value=\"u3\"/><readorder value=\"2\"/></article>"
                + "<article id=\"4\"><page value=\"1\"/><url value=\"u1\"/><readorder value=\"1\"/></article>");
        final List<Article> list = new ArticleListReader().loadArticles(file.getPath()).getArticles();

        // Three articles remain, so the one inside the unknown element is not counted.
        assertEquals(3, list.size());
        // Order is readorder 1, then 2, then the bad readorder last; the bad page reads as 0 and
        // the bad id as 1.
        assertEquals("u1", list.get(0).getUrl());
        assertEquals("u3", list.get(1).getUrl());
        assertEquals(0, list.get(1).getPage());
        assertEquals("u9", list.get(2).getUrl());
        assertEquals(1, list.get(2).getId());
        assertEquals(1, list.get(0).getReadorder());
        // A missing file yields an empty article list rather than an exception.
        assertTrue(new ArticleListReader().loadArticles(folder.getRoot().getPath() + "/missing.xml").getArticles().isEmpty());
    }
}
