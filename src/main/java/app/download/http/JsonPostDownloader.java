/*
 * Sends a request's JSON body as a POST and hands the response stream to Downloader.run.
 * openStream rejects resumes and GET. post configures the connection, writes the "param" entry of
 * params, and on status 200 returns the body stream, unwrapping gzip when the server used it. For
 * any other status it stores the status and the error text and returns null, which run reports as
 * FAIL.
 */
package app.download.http;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class JsonPostDownloader extends CacheUtils {

    public JsonPostDownloader(Request req, DownloadListener listener) {
        super(req, listener);
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected InputStream openStream(Request req) {
        // A resume offset or a GET throws here, and run catches the exception and reports FAIL.
        if (req.resumeOffset != -1)
            throw new RuntimeException("Not Implemented");
        if (Request.HttpMethod.GET.equals(req.method))
            throw new RuntimeException("Not Implemented");
        else
            return post(req);

    }


    @Override
    protected InputStream post(Request request) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(request.url);
            conn = (HttpURLConnection) url.openConnection();
            // Only HTTPS connections are cast, and a custom socket factory is applied only when
            // the request supplies one.
            if ("https".equals(url.getProtocol()))
                if (request.sslSocketFactory != null)
                    ((HttpsURLConnection) conn).setSSLSocketFactory(request.sslSocketFactory);
            conn.setConnectTimeout(request.timeoutMillis);
            conn.setReadTimeout(request.timeoutMillis);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("POST");
            if (request.acceptGzip)
                conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            else
                conn.setRequestProperty("Accept-Encoding", "deflate");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", CacheUtils.keepAlive ? "Keep-Alive" : "close");
            conn.setRequestProperty("User-Agent", "ExampleStore/Mobile FW");
            // Caller headers are set last, so they replace any default above that has the same
            // name.
            if (request.headers != null)
                for (String key : request.headers.keySet())
                    conn.setRequestProperty(key, request.headers.get(key));
            if (request.params != null) {
                // The body comes only from the "param" entry, which must be a JsonBody or a
                // ClassCastException results; without that entry no body is sent. The optional
                // prefix is written before the body, and both are encoded as UTF-8.
                JsonBody param = (JsonBody) request.params.get("param");
                if (param != null) {
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");
                    if (param.getPrefix() != null)
                        wr.write(param.getPrefix());
                    wr.write(param.getBody());
                    wr.flush();
                }
            }
            // Reading the status sends the request; handleResponse receives the connection for
            // every status before the branches below run.
            int code = conn.getResponseCode();
            handleResponse(conn);
            if (code == 200) {
                request.contentLength = conn.getContentLength();
                conn.getHeaderFields();
                // When the response is not gzip, acceptGzip is cleared, so run compares the byte
                // count with Content-Length, which then equals the number of bytes read.
                if ("gzip".equals(conn.getContentEncoding()))
                    return new GZIPInputStream(conn.getInputStream());
                else {
                    request.acceptGzip = false;
                    return conn.getInputStream();
                }
            } else
                request.statusCode = code;
        } catch (Exception e) {
            // Any failure, including a param that is not a JsonBody, is stored as text and
            // rethrown wrapped in a RuntimeException, which run reports as FAIL even in
            // synchronous mode.
            request.errorText = String.valueOf(e);
            throw new RuntimeException(e);
        }
        try {
            // Reading the error body is best effort; a failure here is ignored and errorText keeps
            // its earlier value.
            request.errorText = readString(conn.getErrorStream());
        } catch (Exception e) {
        }
        return null;
    }
}
