/*
 * Holds one HTTP request's settings and, after a run, its results. The downloaders read url,
 * params, headers, timeouts and the resume and gzip options, and write back contentLength,
 * statusCode, errorText, exception and the output stream. All of these are public fields shared
 * between the caller and whichever thread runs the downloader.
 */
package app.download.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class Request {
    public String url;
    public Map<String, Object> params;
    public OutputStream output;
    public HttpMethod method = HttpMethod.POST;
    public File file;
    /**
     * -1 means no resume; the POST downloaders reject any other value, while run starts its byte
     * count from it.
     */
    public long resumeOffset = -1;
    public Throwable exception;
    /**
     * Applied as both the connect timeout and the read timeout.
     */
    public int timeoutMillis = 30000;
    /**
     * 0 turns off the CRC32 check after the download.
     */
    public long expectedChecksum;
    public long contentLength;
    public SSLSocketFactory sslSocketFactory;
    public boolean acceptGzip;
    public Map<String, String> headers;
    public int statusCode;
    public String errorText;

    public enum HttpMethod {
        POST, GET
    }

    public Request(String u, HttpMethod m) {
        this.url = u;
        // Creates a new mutable map; the other constructor stores the given map, which may be null
        // because the downloaders check params for null.
        this.params = new HashMap<String, Object>();
        method = m;
    }

    public Request(String u, Map<String, Object> p, HttpMethod m) {
        this.url = u;
        this.params = p;
        method = m;
    }

    public void setFile(File f) {
        file = f;
    }

    public void setOutput(OutputStream o) {
        this.output = o;
    }

    /**
     * Returns the body only when output is a ByteArrayOutputStream, as run creates when none was
     * set; otherwise it returns null.
     */
    public byte[] getOutputBytes() {
        byte[] data = null;
        if (output instanceof ByteArrayOutputStream) {
            ByteArrayOutputStream blah = (ByteArrayOutputStream) output;
            data = blah.toByteArray();
        }
        return data;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Request) {
            Request c1 = (Request) obj;
            if ((c1.url.equals(url)) && (c1.params.equals(params))
                    && (c1.method.equals(method))) {
                return true;
            }
        }
        return false;
    }
}
