/*
 * Describes one file part of a multipart upload; size must be non-null, because
 * MultipartDownloader unboxes it.
 */
package app.download.http;

import java.io.InputStream;

public class FormPart {
    public String fieldName;
    public String fileName;
    public String contentType;
    public Long size;
    public InputStream content;
}
