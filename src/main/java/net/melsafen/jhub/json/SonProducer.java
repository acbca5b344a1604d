/*
 * Describes one producer: id, title, type, short and long descriptions, a site string and a
 * lastPublish Long. All seven fields are read-only here and may be null; SonProducts carries one
 * alongside its collections.
 */
package net.melsafen.jhub.json;

public class SonProducer extends SonSuccess {

    private String description;
    private Long id;
    private Long lastPublish;
    private String shortDesc;
    private String site;
    private String title;
    private String type;

    public String getDescription() {
        return description;
    }

    public Long getId() {
        return id;
    }

    public Long getLastPublish() {
        return lastPublish;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getSite() {
        return site;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
