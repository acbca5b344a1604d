package common.core.upload;

import java.io.InputStream;

/** A file to upload: the form field it goes in, its name, type and length, and its content. */
public class UploadFile extends UploadItem {
    public String fieldName;
    public String fileName;
    public String contentType;
    public long length;
    public InputStream inputStream;
}
