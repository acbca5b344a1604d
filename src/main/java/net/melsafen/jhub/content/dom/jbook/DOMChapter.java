package net.melsafen.jhub.content.dom.jbook;

import java.util.ArrayList;
import java.util.List;

import app.db.entity.Entity;

/**
 * A chapter of the table of contents: its title, the archive entry (path) that holds it, or none
 * for a heading, its icon image, and its sub-chapters. An external chapter is a file of its own
 * in the content storage. indent is the depth set when the tree is flattened.
 */
public class DOMChapter implements Entity {
    private Long id;
    public String title;
    public String path;
    public String icon;
    public boolean external;
    public int indent;
    public List<DOMChapter> domChapters = new ArrayList<DOMChapter>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
