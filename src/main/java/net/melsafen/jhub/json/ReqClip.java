package net.melsafen.jhub.json;

import java.util.List;

import lombok.Setter;

/**
 * A clip upload's calls: a collection (type, title), an uploaded video (fileId), the content made
 * of it (title, price, texts, tags, category, collection, cover frame) and the formats to make of
 * the video for that content (uuid, extension, qualities).
 */
@Setter
public class ReqClip extends ReqGeneric {
    private String type;
    private String title;
    private String fileId;
    private Long price;
    private String shortDesc;
    private String description;
    private String tags;
    private Long catId;
    private Long collectionId;
    private String frame;
    private Long uuid;
    private String extension;
    private List<ReqMovieQuality> qualities;
}
