/*
 * Maps an author row to TBL_AUTHOR through ORMLite annotations and links it to its Content through
 * the CON_ID column.
 */
package net.melsafen.jhub.content.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.entity.Entity;

/**
 * One row of TBL_AUTHOR: a name and its role (title, e.g. "write") for a Content.
 */
@DatabaseTable(tableName = "TBL_AUTHOR")
public class Author implements Entity {

    /**
     * With allowGeneratedIdInsert the database assigns AUT_ID when id is null, while an id set
     * before creation is stored as given.
     */
    @DatabaseField(columnName = "AUT_ID", generatedId = true, allowGeneratedIdInsert = true)
    private Long id;

    @DatabaseField(columnName = "AUT_NAME")
    private String name;

    @DatabaseField(columnName = "AUT_TITLE")
    private String title;

    /**
     * Only the Content's id is stored; without auto-refresh, a queried Author's content has just
     * its id filled in.
     */
    @DatabaseField(columnName = "CON_ID", foreign = true)
    private Content content;

    public Content getContent() {
        return content;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
