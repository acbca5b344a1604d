/*
 * An id, title and type for one content collection; the two-argument constructor sets id and title
 * and leaves type null.
 */
package net.melsafen.jhub.json;

public class SonContentCollection extends SonSuccess {

    private Long id;
    private String title;
    private String type;

    public SonContentCollection() {
    }

    public SonContentCollection(Long id, String title) {
        this.id = id;
        this.title = title;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
