package common.core.upload;

/** An item of an upload, as its progress listener is told of it (an UploadFile is one). */
public class UploadItem {
}
