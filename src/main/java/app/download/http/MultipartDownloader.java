/*
 * Uploads a request's params as a multipart/form-data POST and returns the response stream to
 * Downloader.run. post opens the connection and writes each params entry as a part, in map
 * iteration order: String values as fields, JsonBody values as a JSON part and FormPart values as
 * streamed file data that sends UPLOADING progress. finishBody then closes the body. The boundary,
 * writer and output are instance fields that post sets on each call and the helpers share, so post
 * must set them before any helper runs.
 */
package app.download.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class MultipartDownloader extends CacheUtils {

    private static final String CRLF = "\r\n";

    private String boundary;
    private PrintWriter writer;
    private OutputStream output;

    public MultipartDownloader(Request req, DownloadListener listener) {
        super(req, listener);
    }

    /**
     * Headers go through the PrintWriter and are flushed before the raw bytes are written to the
     * same underlying stream, which keeps them in order. The content stream is closed after it is
     * copied.
     */
    private void writeFile(FormPart file, DownloadEvent event) throws IOException {
        long ts = System.currentTimeMillis() / 1000;
        writer.append("--").append(boundary).append(CRLF);
        writer.append(
                "Content-Disposition: form-data; name=\""
                        + file.fieldName + "\"; filename=\""
                        + file.fileName
                        + "\"; size=" + String.valueOf(file.size.longValue())).append(CRLF);
        // Without an explicit content type, the type is guessed from the file name.
        writer.append(
                "Content-Type: "
                        + (file.contentType == null ? URLConnection
                        .guessContentTypeFromName(file.fileName)
                        : file.contentType)).append(CRLF);
        writer.append("Content-Transfer-Encoding: binary").append(CRLF);
        writer.append(CRLF);
        writer.flush();
        byte[] buffer = new byte[1024 * 20];
        // Percent is taken against event.totalBytes, the summed size of all file parts, and speed
        // is this part's bytes divided by elapsed seconds plus one.
        long c = 0;
        long td;
        int bytesRead;
        while ((bytesRead = file.content.read(buffer)) != -1) {
            c += bytesRead;
            output.write(buffer, 0, bytesRead);
            // Flushing after every block pushes the data out before each progress callback.
            output.flush();
            td = System.currentTimeMillis() / 1000;
            listener.onEvent(
                    request,
                    event.update(((int) (100 * c / (event.totalBytes))),
                            (c) / (td - ts + 1), c,
                            file.fieldName));
            Thread.yield();
        }
        output.flush();
        file.content.close();
        writer.append(CRLF);
        writer.flush();
    }

    /**
     * The JSON part has no name attribute, and its text goes out as UTF-8 through the writer.
     */
    private void writeJson(String json) {
        writer.append("--").append(boundary).append(CRLF);
        writer.append("Content-Disposition: form-data").append(CRLF);
        writer.append("Content-Type: application/json").append(CRLF);
        writer.append(CRLF);
        writer.flush();
        writer.append(json);
        writer.append(CRLF).flush();
    }

    /**
     * A null name leaves the Content-Disposition line without a name attribute.
     */
    private void writeField(String name, String value) {
        writer.append("--").append(boundary).append(CRLF);
        writer.append("Content-Disposition: form-data");
        if (name != null)
            writer.append("; name=\"" + name + "\"");
        writer.append(CRLF);
        writer.append(CRLF);
        writer.append(value).append(CRLF).flush();
    }

    /**
     * Writes the closing delimiter, which is the boundary followed by two dashes, and closes the
     * writer; closing the writer also closes the connection's output stream.
     */
    private void finishBody() {
        writer.append("--").append(boundary).append("--").append(CRLF);
        writer.flush();
        writer.close();
    }

    @Override
    protected InputStream openStream(Request req) {
        // As in the JSON downloader, resumes and GET throw, and run reports them as FAIL.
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
        // A new boundary, built from the current time in milliseconds, is made for each call and
        // used in both the Content-Type header and every part delimiter.
        boundary =
                "---------------------------" + String.valueOf(System.currentTimeMillis());
        // Sent before connecting and after run's START event.
        listener.onEvent(request, new DownloadEvent(DownloadEvent.CONNECTING.code));
        try {
            URL url = new URL(request.url);
            conn = (HttpURLConnection) url.openConnection();
            if ("https".equals(url.getProtocol()))
                if (request.sslSocketFactory != null)
                    ((HttpsURLConnection) conn).setSSLSocketFactory(request.sslSocketFactory);
            conn.setConnectTimeout(request.timeoutMillis);
            conn.setReadTimeout(request.timeoutMillis);
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "deflate");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", CacheUtils.keepAlive ? "Keep-Alive" : "close");
            conn.setRequestProperty("User-Agent", "ExampleStore/Mobile FW");

            if (request.headers != null)
                for (String key : request.headers.keySet())
                    conn.setRequestProperty(key, request.headers.get(key));
            conn.setDoOutput(true);
            output = conn.getOutputStream();
            // An autoflushing UTF-8 writer over the same output stream that receives the raw file
            // bytes.
            writer = new PrintWriter(new OutputStreamWriter(output,
                    "utf-8"), true);
            // This first pass sums the FormPart sizes so that the UPLOADING total covers every
            // file before any is written; a null size throws here.
            long contentSize = 0l;
            if (request.params != null)
                for (String key : request.params.keySet()) {
                    Object value = request.params.get(key);
                    if (value instanceof FormPart) {
                        contentSize += ((FormPart) value).size;
                    }
                }
            DownloadEvent event = new DownloadEvent(DownloadEvent.UPLOADING.code,
                    contentSize);
            if (request.params != null) {
                for (String key : request.params.keySet()) {
                    Object value = request.params.get(key);
                    // The value's type selects the part writer; any other type throws
                    // IllegalArgumentException, which the catch below wraps in a RuntimeException.
                    if (value instanceof String)
                        writeField(key, (String) value);
                    else if (value instanceof JsonBody)
                        writeJson(((JsonBody) value).getBody());
                    else if (value instanceof FormPart)
                        writeFile((FormPart) value, event);
                    else
                        throw new IllegalArgumentException();
                }
                // Runs only when params exist; the closing delimiter ends the body before the
                // response is read.
                finishBody();
            }
            // RESPONSE marks the end of the upload, sent before waiting for the status.
            listener.onEvent(request, new DownloadEvent(DownloadEvent.RESPONSE.code));
            int code = conn.getResponseCode();
            handleResponse(conn);

            if (code == 200) {
                request.contentLength = conn.getContentLength();
                return conn.getInputStream();
            } else
                request.statusCode = code;
        } catch (Exception e) {
            // Errors are stored as text and rethrown as a RuntimeException that carries only the
            // message, which run reports as FAIL.
            request.errorText = String.valueOf(e);
            throw new RuntimeException(e.getMessage());
        }
        try {
            // Reading the error body is best effort; a failure leaves errorText unchanged.
            request.errorText = readString(conn.getErrorStream());
        } catch (Exception e) {
        }
        return null;
    }
}
