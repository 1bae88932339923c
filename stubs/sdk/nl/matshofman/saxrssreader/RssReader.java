// Replacement for the small SAX RSS reader library, which can't be had here: parses RSS 2.0
// items (title, link, description, content:encoded, pubDate) with SAX.
package nl.matshofman.saxrssreader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Opens the URL and runs it through a namespace-aware SAX parser whose handler builds the feed.
 * The handler starts an item at each item element, buffers text only inside the five known fields
 * of an open item, and stores that text when the field's end tag arrives. The item joins the feed
 * at its own end tag. Elements outside an item are skipped, and a pubDate that does not parse
 * leaves the date null.
 */
public class RssReader {

    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";

    public static RssFeed read(URL url) throws Exception {
        InputStream in = url.openStream();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            Handler handler = new Handler();
            parser.parse(new InputSource(in), handler);
            return handler.feed;
        } finally {
            in.close();
        }
    }

    private static final class Handler extends DefaultHandler {

        final RssFeed feed = new RssFeed();
        private RssItem item;
        private StringBuilder text;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            String name = name(uri, localName, qName);
            if ("item".equals(name)) {
                item = new RssItem();
                text = null;
            } else if (item != null && isField(name)) {
                text = new StringBuilder();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (text != null) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String name = name(uri, localName, qName);
            if (item == null) {
                return;
            }
            if ("item".equals(name)) {
                feed.addRssItem(item);
                item = null;
                text = null;
                return;
            }
            if (text == null || !isField(name)) {
                return;
            }
            String value = text.toString();
            text = null;
            if ("title".equals(name)) {
                item.setTitle(value);
            } else if ("link".equals(name)) {
                item.setLink(value);
            } else if ("description".equals(name)) {
                item.setDescription(value);
            } else if ("content:encoded".equals(name)) {
                item.setContent(value);
            } else if ("pubDate".equals(name)) {
                item.setPubDate(parseDate(value.trim()));
            }
        }

        private static boolean isField(String name) {
            return "title".equals(name) || "link".equals(name) || "description".equals(name)
                    || "content:encoded".equals(name) || "pubDate".equals(name);
        }

        // Item fields have no namespace, except content:encoded from the content module.
        private static String name(String uri, String localName, String qName) {
            String local = localName == null || localName.isEmpty() ? qName : localName;
            if (CONTENT_NS.equals(uri)) {
                return "encoded".equals(local) ? "content:encoded" : "content:" + local;
            }
            if (uri != null && !uri.isEmpty()) {
                return uri + ":" + local;
            }
            return local;
        }

        private static Date parseDate(String value) {
            try {
                return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(value);
            } catch (ParseException e) {
                return null;
            }
        }
    }
}
