/*
 * Builds an article list xml from a list of Issue objects and writes it to a file. Issues are
 * supplied through addIssue or setIssues, and the destination through setFileDestinationPath,
 * before saveXmlString runs. saveXmlString calls createXmlString, which assembles a DOM with a
 * summary root, one issue element per Issue and one article element per Article, then serializes
 * it with a Transformer. The element layout matches what ArticleListReader parses, but only ids
 * and the page, url and readorder values are written, so an issue's name and evt are not kept.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview.model;

import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ArticleListWriter {

    static final String LOG_TAG = ArticleListWriter.class.getSimpleName();

    private static final String XML_TAG_SUMMARY = "summary";
    private static final String XML_TAG_ISSUE = "issue";
    private static final String XML_TAG_ARTICLE = "article";
    private static final String XML_TAG_PAGE = "page";
    private static final String XML_TAG_URL = "url";
    private static final String XML_ATTRIBUTE_VALUE = "value";
    private static final String XML_TAG_READORDER = "readorder";
    private static final String XML_ATTRIBUTE_ID = "id";

    /**
     * Null until addIssue or setIssues is called; createXmlString produces nothing while it is
     * null or empty.
     */
    private List<Issue> mIssues = null;
    private String fileDestinationPath = null;

    public ArticleListWriter() {
    }

    public void addIssue(Issue issue) {
        if (mIssues == null) {
            // The list is created on the first addIssue, so later calls append to the same list in
            // call order.
            mIssues = new ArrayList<Issue>();
        }

        mIssues.add(issue);
    }

    public void setIssues(List<Issue> issues) {
        // Keeps the given list itself, so later changes the caller makes to it show up in the next
        // createXmlString.
        mIssues = issues;
    }

    public void setFileDestinationPath(String fileDestinationPath) {
        this.fileDestinationPath = fileDestinationPath;
    }

    // Writes the xml into the destination file, only if that file already exists.
    public void saveXmlString() {
        BufferedWriter out = null;

        // With no destination path, nothing is built or written.
        if (fileDestinationPath != null && !fileDestinationPath.equals("")) {
            // Every exception is logged rather than rethrown, so callers get no signal that the
            // file was not written.
            try {
                String xmlString = createXmlString();
                File xmlFile = new File(fileDestinationPath);

                // Only an existing file is written, and only with xml to write. FileWriter without
                // append truncates it, replacing its whole content.
                if (xmlFile.exists() && xmlString != null) {
                    out = new BufferedWriter(new FileWriter(xmlFile.getAbsoluteFile()));
                    out.write(xmlString);
                }
            } catch (ParserConfigurationException pe) {
                Log.e(LOG_TAG, "ParseConfigurationException while trying to create an xmldocument: " + pe.getMessage(), pe);
            } catch (TransformerException te) {
                Log.e(LOG_TAG, "Error transforming result dom: " + te.getMessage(), te);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error writing xmlstring to outfile: " + e.getMessage(), e);
            } finally {
                // Flushes and then closes the writer in every path; out is still null here if the
                // file did not exist or an exception came before it was opened.
                IOUtil.flush(out);
                IOUtil.close(out);
            }
        }
    }

    // Create the xml serialization string for an xml file from List<Issue>
    public String createXmlString()
            throws ParserConfigurationException,
            TransformerException {
        String result = null;

        // Returns null when there are no issues, which saveXmlString treats as nothing to write.
        if (mIssues != null && mIssues.size() > 0) {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            Document xmlDoc = docBuilder.newDocument();

            // root element is summary element
            Element rootElement = xmlDoc.createElement(XML_TAG_SUMMARY);
            xmlDoc.appendChild(rootElement);

            for (Issue curIssue : mIssues) {
                Element issueElement = xmlDoc.createElement(XML_TAG_ISSUE);
                // set required issue id
                issueElement.setAttribute(XML_ATTRIBUTE_ID, String.valueOf(curIssue.getId()));

                // An issue without articles still gets its element, holding only its id attribute.
                if (curIssue.getArticles().size() > 0) {
                    // write all optional article elements into issue element
                    for (Article curArticle : curIssue.getArticles()) {
                        // create article element
                        Element articleElement = xmlDoc.createElement(XML_TAG_ARTICLE);
                        // Each article becomes an element with an id attribute and three child
                        // elements, page, url and readorder, each of which carries its value in a
                        // value attribute; page 12 gives a page element with value "12".
                        articleElement.setAttribute(XML_ATTRIBUTE_ID, String.valueOf(curArticle.getId()));


                        // create page element
                        Element pageElement = xmlDoc.createElement(XML_TAG_PAGE);
                        pageElement.setAttribute(XML_ATTRIBUTE_VALUE, String.valueOf(curArticle.getPage()));

                        // create url
                        Element urlElement = xmlDoc.createElement(XML_TAG_URL);
                        urlElement.setAttribute(XML_ATTRIBUTE_VALUE, curArticle.getUrl());

                        // create readorder
                        Element readorderElement = xmlDoc.createElement(XML_TAG_READORDER);
                        readorderElement.setAttribute(
                                XML_ATTRIBUTE_VALUE,
                                String.valueOf(curArticle.getReadorder()));

                        // link optional elements with article
                        articleElement.appendChild(pageElement);
                        articleElement.appendChild(urlElement);
                        articleElement.appendChild(readorderElement);

                        // link article with issue element
                        issueElement.appendChild(articleElement);
                    }

                }
                // link issue with summary element each
                rootElement.appendChild(issueElement);
            }

            // prepare stringified xml result
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(xmlDoc);
            StringWriter xmlStringWriter = new StringWriter();
            StreamResult streamResult = new StreamResult(xmlStringWriter);

            // Uses the factory's default identity transform, which serializes the DOM unchanged
            // into the StringWriter.
            transformer.transform(source, streamResult);
            result = xmlStringWriter.getBuffer().toString();
        }

        return result;
    }
}
