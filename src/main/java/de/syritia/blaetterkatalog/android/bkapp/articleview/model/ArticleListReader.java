/*
 * Turns an article list xml, fetched over http or read from a local file, into Issue objects that
 * hold Article lists. loadArticles opens the stream through loadFromLocation, and parse sets up an
 * XmlPullParser. readXml, readIssue and readArticle then descend the summary, issue and article
 * elements, and each returns with the parser on its own element's end tag; skip passes over any
 * element it does not know. Values come from the value attributes of empty child elements, with
 * defaults where they are missing or malformed. Each issue's articles are sorted by readorder, and
 * any failure yields an empty Issue instead of an exception.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview.model;

import android.util.Log;
import android.util.Xml;

import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Read an articles list xml into value objects.
 *
 */
public class ArticleListReader {

    static final String TAG = ArticleListReader.class.getSimpleName();

    public static final String SUMMARY = "summary";
    public static final String ISSUE = "issue";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String VALUE = "value";
    public static final String ARTICLE = "article";
    public static final String PAGE = "page";
    public static final String URL = "url";
    public static final String READORDER = "readorder";
    public static final String EVT = "evt";

    /**
     * Parses evt values as year, month and day separated by hyphens; one static instance is shared
     * by all readers.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final ArticleComparator comp = new ArticleComparator();

    public ArticleListReader() {
    }

    /*
     * Load an xml article list from an http url or a local file path.
     * Returns the first issue found, or an empty issue.
     */
    public Issue loadArticles(String url) {
        List<Issue> result = null;

        try {
            // Any exception from opening or parsing, including a root element other than summary
            // or malformed xml, is logged here, so callers receive an empty Issue rather than an
            // error.
            result = parse(url);
        } catch (Exception e) {
            Log.e(TAG, "Error loading articles", e);
        }

        // Only the first issue is used. A null result (blank url or a local file that does not
        // exist) or a summary without issues also gives a new Issue with id 1 and no articles.
        return (result != null && result.size() > 0) ? result.get(0) : new Issue();
    }

    // Actually parsing the xml from an InputStream instance/handle.
    // Delegates further parsing to readXml().
    private List<Issue> parse(String url) throws XmlPullParserException, IOException {
        List<Issue> result = null;
        InputStream localInputStream = null;

        // A null or whitespace-only url skips loading, and parse returns null.
        if (url != null && !"".equals(url.trim())) {
            try {
                localInputStream = loadFromLocation(url);

                // loadFromLocation returns null for a local path that does not exist, and then
                // nothing is parsed.
                if (localInputStream != null) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(localInputStream, null);
                    // Moves past the prolog and any whitespace to the root start tag, which
                    // readXml then requires to be summary.
                    parser.nextTag();

                    result = readXml(parser);
                }
            } finally {
                IOUtil.close(localInputStream);
            }
        } else {
            Log.w(TAG, "URL is empty");
        }

        return result;
    }

    // Actually parsing the xml: reads all issue elements below the summary root element.
    private List<Issue> readXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Issue> result = new ArrayList<Issue>();

        parser.require(XmlPullParser.START_TAG, null, SUMMARY);
        // Each child handler returns with the parser on its own end tag, so next() here moves past
        // it, and the loop ends on the end tag of summary itself. Text and other events between
        // children are ignored.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (ISSUE.equals(name)) {
                result.add(readIssue(parser));
            } else {
                skip(parser);
            }
        }

        return result;
    }

    /**
     * Parses a trimmed long and uses def for null, blank or non-numeric input, logging the last
     * case; " 42 " gives 42, and "4x" gives def.
     */
    private long parseLongWithDefault(String toParse, long def) {
        long result = def;

        if (toParse != null && !"".equals(toParse.trim())) {
            try {
                result = Long.parseLong(toParse.trim());
            } catch (NumberFormatException nfe) {
                result = def;
                Log.w(TAG, "Non long value!", nfe);
            }
        }

        return result;
    }

    /**
     * Works like parseLongWithDefault but for int, and a malformed value falls back silently. A
     * value outside the int range, such as "3000000000", also gives def.
     */
    private int parseIntWithDefault(String toParse, int def) {
        int result = def;

        if (toParse != null && !"".equals(toParse.trim())) {
            try {
                result = Integer.parseInt(toParse.trim());
            } catch (NumberFormatException e) {
                result = def;
            }
        }

        return result;
    }

    private Issue readIssue(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, ISSUE);

        String attributeValue = parser.getAttributeValue(null, ID);
        // An issue without a usable id attribute gets id 1.
        long id = parseLongWithDefault(attributeValue, 1);
        String name = "";
        Date evt = null;
        List<Article> articleList = new ArrayList<Article>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = parser.getName();

            if (NAME.equals(tagName)) {
                parser.require(XmlPullParser.START_TAG, null, NAME);
                // A missing value attribute yields null here, which Issue.setName turns into an
                // empty string; a later name element overrides an earlier one.
                name = parser.getAttributeValue(null, VALUE);
                // nextTag requires the name element to be empty or to hold only whitespace; text
                // content makes it throw, which fails the whole load.
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, null, NAME);
            } else if (EVT.equals(tagName)) {
                parser.require(XmlPullParser.START_TAG, null, EVT);
                attributeValue = parser.getAttributeValue(null, VALUE);
                // A missing or unparsable date leaves evt at its previous value, null unless an
                // earlier evt element set it; an unparsable one is logged.
                try {
                    if (attributeValue != null) {
                        evt = simpleDateFormat.parse(attributeValue);
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "Invalid date", e);
                }
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, null, EVT);
            } else if (ARTICLE.equals(tagName)) {
                // Articles are collected in document order and sorted by readorder once the
                // issue's end tag is reached. The sort is stable, so articles with equal readorder
                // keep their document order.
                articleList.add(readArticle(parser));
            } else {
                skip(parser);
            }
        }

        // We give the list to Collections to sort it with our comparator
        Collections.sort(articleList, comp);

        Issue issue = new Issue();
        issue.setId(id);
        issue.setName(name);
        issue.setEvt(evt);
        issue.setArticles(articleList);

        return issue;
    }

    private Article readArticle(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, ARTICLE);

        // These defaults differ from Article's own: a missing page element gives page 0, while a
        // missing readorder element keeps readorder 1.
        Article result = new Article();
        String attributeValue = parser.getAttributeValue(null, ID);
        result.setId(parseLongWithDefault(attributeValue, 1));

        int page = 0;
        String url = "";
        int readorder = 1;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = parser.getName();

            if (PAGE.equals(tagName)) {
                parser.require(XmlPullParser.START_TAG, null, PAGE);
                attributeValue = parser.getAttributeValue(null, VALUE);
                page = parseIntWithDefault(attributeValue, 0);
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, null, PAGE);
            } else if (URL.equals(tagName)) {
                parser.require(XmlPullParser.START_TAG, null, URL);
                // A missing value attribute yields null, which Article.setUrl stores as an empty
                // string.
                url = parser.getAttributeValue(null, VALUE);
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, null, URL);
            } else if (READORDER.equals(tagName)) {
                parser.require(XmlPullParser.START_TAG, null, READORDER);
                attributeValue = parser.getAttributeValue(null, VALUE);
                // A readorder element whose value is missing or non-numeric gets Short.MAX_VALUE
                // (32767), which the issue's sort places after articles with ordinary readorders.
                // An article with no readorder element at all keeps 1.
                readorder = parseIntWithDefault(attributeValue, Short.MAX_VALUE);
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, null, READORDER);
            } else {
                skip(parser);
            }
        }

        result.setPage(page);
        result.setUrl(url);
        result.setReadorder(readorder);

        return result;
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";

        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }

        return result;
    }

    // If the elements we're interested in are not in the xml (or new elements are introduced)
    // we skip to the end tag count by count.
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        // Depth counts the open elements so that nested children are skipped whole. For
        // <a><b/></a>, starting on a, b's start raises depth to 2, its end lowers it to 1, and a's
        // end reaches 0, which leaves the parser on a's end tag as callers expect.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /*
     * Opens a stream for an http url or, otherwise, for an existing local file.
     * Returns null if no stream could be opened.
     */
    private InputStream loadFromLocation(final String locationString) throws IOException {
        InputStream inputStream = null;

        // Any location starting with http, including https, goes to the network; everything else
        // is treated as a file path.
        if (locationString.startsWith("http")) { // otherwise use local filesystem

            HttpURLConnection conn = null;
            try {
                URL url = new URL(locationString);

                Log.d("ListReader", "Url: " + locationString);

                conn = (HttpURLConnection) url.openConnection();
                // Reading may stall for up to 7.5 seconds and connecting for up to 10 seconds
                // before an IOException is raised.
                conn.setReadTimeout(7500); // milliseconds
                conn.setConnectTimeout(10000); // milliseconds
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                inputStream = conn.getInputStream();
            } catch (IOException e) {
                // On failure the connection is disconnected and the original IOException is
                // rethrown, so it reaches the catch in loadArticles.
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception ex) {
                        Log.e(TAG, "Error closing connection", e);
                    }
                }
                throw e;
            }
        } else {
            if (!locationString.equals("")) {
                File summaryFile = new File(locationString);
                if (summaryFile.exists()) {
                    inputStream = new FileInputStream(summaryFile);
                }
            }
        }

        return inputStream;
    }
}
