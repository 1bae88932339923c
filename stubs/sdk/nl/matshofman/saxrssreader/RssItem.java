// Replacement for the small SAX RSS reader library, which can't be had here: one feed item.
package nl.matshofman.saxrssreader;

import java.util.Date;

/**
 * Holds one feed item's fields, set only from within this package and read through public getters.
 */
public class RssItem {

    private String title;
    private String link;
    private String description;
    private String content;
    private Date pubDate;

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    void setContent(String content) {
        this.content = content;
    }

    public Date getPubDate() {
        return pubDate;
    }

    void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }
}
