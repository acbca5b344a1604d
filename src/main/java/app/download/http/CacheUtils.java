package app.download.http;

import android.net.http.HttpResponseCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * The plain HTTP downloader: a GET (resumed from request.resumeOffset with a Range header) or a
 * POST of the params as a form. GETs go through the app's HTTP response cache while it is enabled.
 */
public class CacheUtils extends Downloader {

    /** Asks for persistent connections until a server answers "Connection: close". */
    public static boolean keepAlive = true;

    private static boolean enabled;

    public CacheUtils(Request req, DownloadListener listener) {
        super(req, listener);
    }

    /** Installs the HTTP response cache (10 MB) in the app's cache directory. */
    public static void init() {
        try {
            HttpResponseCache.install(new File(System.getProperty("java.io.tmpdir"), "http"), 10 * 1024 * 1024);
        } catch (IOException e) {
            android.util.Log.e("CacheUtils", "Unable to install the HTTP cache", e);
        }
    }

    public static void setEnabled(boolean enabled) {
        CacheUtils.enabled = enabled;
    }

    /** Drops every cached response, e.g. when the account changes. */
    public static void clear() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            try {
                cache.delete();
            } catch (IOException e) {
                android.util.Log.e("CacheUtils", "Unable to clear the HTTP cache", e);
            }
            init();
        }
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onFinished() {
    }

    @Override
    protected InputStream openStream(Request req) {
        return Request.HttpMethod.GET.equals(req.method) ? get(req) : post(req);
    }

    private HttpURLConnection connect(String u, Request req) throws IOException {
        URL url = new URL(u);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if ("https".equals(url.getProtocol()) && req.sslSocketFactory != null)
            ((HttpsURLConnection) conn).setSSLSocketFactory(req.sslSocketFactory);
        conn.setConnectTimeout(req.timeoutMillis);
        conn.setReadTimeout(req.timeoutMillis);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Connection", keepAlive ? "Keep-Alive" : "close");
        conn.setRequestProperty("User-Agent", "ExampleStore/Mobile FW");
        if (req.headers != null)
            for (String key : req.headers.keySet())
                conn.setRequestProperty(key, req.headers.get(key));
        return conn;
    }

    protected InputStream get(Request req) {
        return fetch(req, null);
    }

    protected InputStream post(Request req) {
        return fetch(req, buildEncodedQuery(req));
    }

    /** A 200 (or 206 for a resumed GET) returns the body; otherwise statusCode and errorText are set. */
    private InputStream fetch(Request req, String form) {
        listener.onEvent(req, new DownloadEvent(DownloadEvent.CONNECTING.code));
        HttpURLConnection conn = null;
        try {
            conn = connect(form == null ? buildUrl(req) : req.url, req);
            boolean resume = form == null && req.resumeOffset > 0;
            conn.setUseCaches(enabled && form == null && !resume);
            if (resume)
                conn.setRequestProperty("Range", "bytes=" + req.resumeOffset + "-");
            if (form != null) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                wr.write(form);
                wr.flush();
            }
            int code = conn.getResponseCode();
            handleResponse(conn);
            if (code == 200 || (resume && code == 206)) {
                // A 200 to a ranged GET is the whole file: it is written again from byte 0.
                if (resume && code == 200) {
                    req.resumeOffset = 0;
                    if (req.output instanceof ResumableFileOutputStream)
                        ((ResumableFileOutputStream) req.output).restart();
                }
                req.contentLength = conn.getContentLength() == -1 ? -1 : (resume ? req.resumeOffset : 0) + conn.getContentLength();
                return conn.getInputStream();
            }
            req.statusCode = code;
        } catch (Exception e) {
            req.errorText = String.valueOf(e);
            throw new RuntimeException(e);
        }
        try {
            req.errorText = readString(conn.getErrorStream());
        } catch (Exception e) {
        }
        return null;
    }

    /** Keeps asking for persistent connections only while the server allows them. */
    protected void handleResponse(HttpURLConnection conn) {
        keepAlive = !"close".equalsIgnoreCase(conn.getHeaderField("Connection"));
        // The answer's headers, by lower-case name, replace the request's own: the server's "sign"
        // for JSonService's check, "content-type" and "apk-crc" for the apk download.
        if (request.headers == null)
            request.headers = new java.util.HashMap<>();
        for (String name : conn.getHeaderFields().keySet())
            if (name != null)
                request.headers.put(name.toLowerCase(java.util.Locale.US), conn.getHeaderField(name));
    }
}
