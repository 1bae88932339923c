// Replacement for the small SAX RSS reader library, which can't be had here: the items of a feed.
package nl.matshofman.saxrssreader;

import java.util.ArrayList;

public class RssFeed {

    private final ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

    void addRssItem(RssItem item) {
        rssItems.add(item);
    }

    public ArrayList<RssItem> getRssItems() {
        return rssItems;
    }
}
