/*
 * ORMLite mapping of a bookmark row in TBL_BOOKMARK, with plain accessors and a foreign link to
 * its Content by CON_ID. Most fields are boxed types, so each may be null and is then stored as a
 * NULL column.
 */
package net.melsafen.jhub.content.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.entity.Entity;

/**
 * One row of TBL_BOOKMARK: a GENERAL bookmark or the LAST_STATE reading position of a Content.
 * path holds a page, or chapter indexes joined by dots.
 */
@DatabaseTable(tableName = "TBL_BOOKMARK")
public class Bookmark implements Entity {

    /**
     * Generated by the database when null, and kept as given when set before insertion.
     */
    @DatabaseField(columnName = "BMK_ID", generatedId = true, allowGeneratedIdInsert = true)
    private Long id;

    @DatabaseField(columnName = "BMK_TITLE")
    private String title;

    @DatabaseField(columnName = "BMK_DESCRIPTION")
    private String description;

    /**
     * Stored as free text; nothing in this class limits it to particular values.
     */
    @DatabaseField(columnName = "BMK_TYPE")
    private String type;

    /**
     * A boxed Integer, so an unset chapter reads back as null rather than 0.
     */
    @DatabaseField(columnName = "BMK_CHAPTER")
    private Integer chapter;

    @DatabaseField(columnName = "BMK_PATH")
    private String path;

    /**
     * The three start indexes are separate nullable columns, each set and read on its own; setting
     * one does not touch the others.
     */
    @DatabaseField(columnName = "BMK_START_PARAGRAPH_INDEX")
    private Integer startParagraphIndex;

    @DatabaseField(columnName = "BMK_START_ELEMENT_INDEX")
    private Integer startElementIndex;

    @DatabaseField(columnName = "BMK_START_CHAR_INDEX")
    private Integer startCharIndex;

    /**
     * A Long with no unit fixed by this class; it is stored exactly as passed to setInsertDate.
     */
    @DatabaseField(columnName = "BMK_INSERT_DATE")
    private Long insertDate;

    @DatabaseField(columnName = "BMK_VISIBLE")
    private Boolean visible;

    @DatabaseField(columnName = "BMK_HIGHLIGHT")
    private Boolean highlight;

    /**
     * foreignAutoRefresh makes ORMLite load the whole Content row each time a Bookmark is queried,
     * unlike Author and Cover, which get only the id. This costs an extra query for each bookmark
     * read.
     */
    @DatabaseField(columnName = "CON_ID", foreign = true, foreignAutoRefresh = true)
    private Content content;

    public Integer getChapter() {
        return chapter;
    }

    public Content getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public Long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public Integer getStartCharIndex() {
        return startCharIndex;
    }

    public Integer getStartElementIndex() {
        return startElementIndex;
    }

    public Integer getStartParagraphIndex() {
        return startParagraphIndex;
    }

    public String getTitle() {
        return title;
    }

    public void setChapter(Integer chapter) {
        this.chapter = chapter;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHighlight(Boolean highlight) {
        this.highlight = highlight;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInsertDate(Long insertDate) {
        this.insertDate = insertDate;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setStartCharIndex(Integer startCharIndex) {
        this.startCharIndex = startCharIndex;
    }

    public void setStartElementIndex(Integer startElementIndex) {
        this.startElementIndex = startElementIndex;
    }

    public void setStartParagraphIndex(Integer startParagraphIndex) {
        this.startParagraphIndex = startParagraphIndex;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }
}
