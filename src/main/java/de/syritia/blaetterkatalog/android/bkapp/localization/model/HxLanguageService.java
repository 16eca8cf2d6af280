package de.syritia.blaetterkatalog.android.bkapp.localization.model;

import android.util.Log;
import android.util.Xml;

import de.syritia.blaetterkatalog.android.bkapp.localization.controller.LocalizationModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser to retrieve the Hx-language-dictionary from input-stream.
 */
public class HxLanguageService
{

    /**
     * XML-tag to mark an entry-point in xml-doc.
     */
    private static final String XML_START_TAG = "inc";

    /**
     * XML-tag to mark a string-entry for dictionary.
     */
    private static final String XML_STRING_TAG = "string";

    /**
     * Module to access resources like installation-root.
     */
    private final LocalizationModule mLocalizationModule;

    /**
     * Constructor with LocalizationModule.
     * @param pLocalizationModule Module to access resources like installation-root.
     */
    public HxLanguageService(LocalizationModule pLocalizationModule)
    {

        mLocalizationModule = pLocalizationModule;
    }

    /**
     * Loads Dictionary-object for a given input-stream.
     * @param pIs InputStream to load dictionary-data from.
     * @return Dictionary-instance for passed in InputStream.
     * @throws XmlPullParserException issue during parsing of XML-document in InputStream.
     * @throws IOException issue retrieving data from passed in InputStream.
     */
    public Map<String, String> loadDictionaryFromInputStream(InputStream pIs)
        throws XmlPullParserException, IOException
    {

        Map<String, String> result;

        if (pIs == null)
        {
            // A null stream yields an empty map rather than an exception, so callers always get a
            // non-null map.
            Log.w(this.getClass().getName(), "InputStream is null!");
            result = new HashMap<String, String>();
        }
        else
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // The stream is read with UTF-8 as its encoding.
            parser.setInput(pIs, "UTF-8");
            // Moves to the root start tag. processXml requires this to be <inc>, so any other root
            // raises XmlPullParserException.
            parser.nextTag();
            result = processXml(parser);
        }

        return result;
    }

    /**
     * Read translation-strings from XML using XMLPullParser.
     * @param pParser Parser to process the XML with.
     * @return Map of HashMap of translations retrieved from xml.
     * @throws IOException
     * @throws XmlPullParserException
     */
    private Map<String, String> processXml(XmlPullParser pParser)
        throws IOException, XmlPullParserException
    {

        Map<String, String> result = new HashMap<String, String>();

        pParser.require(XmlPullParser.START_TAG, null, XML_START_TAG);

        // Walks the rest of the document and acts only on start tags. The children of a <string>
        // element are not skipped. Every other element is skipped with all its content, so
        // <string> entries nested inside it are never read. A repeated key overwrites the earlier
        // value.
        while (pParser.next() != XmlPullParser.END_DOCUMENT)
        {

            if (pParser.getEventType() != XmlPullParser.START_TAG)
            {

                continue;

            }
            else if (pParser.getName().equals(XML_STRING_TAG))
            {
                // Key and value are read by attribute-index, not by attribute-name.
                result.put(pParser.getAttributeValue(0), pParser.getAttributeValue(1));

            }
            else
            {
                // Proceed to next element without retrieving value.
                skipXml(pParser);
            }
        }

        return result;
    }

    /**
     * Skips an XML-object after probing its name. So this is not supposed
     * to be called when its the objects wanted in result-object.
     * @param pParser Parser to process the XML with.
     */
    private void skipXml(XmlPullParser pParser)
        throws XmlPullParserException, IOException
    {

        if (pParser.getEventType() != XmlPullParser.START_TAG)
        {
            // Only valid on a start tag. Anything else throws.
            throw new IllegalStateException();
        }

        // The current start tag counts as depth 1. The loop stops on its matching end tag, so the
        // caller's next() continues after the skipped element.
        int depth = 1;
        while (depth != 0)
        {
            switch (pParser.next())
            {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    break;

                default:
                    break;
            }
        }
    }
}
