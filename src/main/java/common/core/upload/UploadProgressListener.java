package common.core.upload;

/** Told of each step of an upload, on the thread that uploads. */
public interface UploadProgressListener {
    void onProgress(UploadItem item, UploadState state);
}
