/*
 * Unchecked download failure with an optional numeric code and detail text. Constructors that take
 * neither leave code at 0 and detail null. Downloader.run rethrows it to synchronous callers
 * instead of reporting FAIL.
 */
package app.download.http;

public class DownloadException extends RuntimeException {
    public int code;
    public String detail;

    public DownloadException() {
        super();
    }


    public DownloadException(int code) {
        super();
        this.code = code;
    }

    public DownloadException(String detailMessage) {
        super(detailMessage);
    }


    public DownloadException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DownloadException(Throwable throwable, int code, String detail) {
        super(throwable);
        this.code = code;
        this.detail = detail;
    }
}
