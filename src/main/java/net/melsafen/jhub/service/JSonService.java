/*
 * Sends signed JSON or multipart POST requests and turns the replies into Gson objects whose error
 * code reports any failure. Each public request overload calls sendRequest, which goes through
 * sendRequestBytes to writeRequest. There the parameter object is serialized, signed with an RSA
 * private key together with the ticket and a random stan, posted synchronously, and the reply body
 * is collected in memory. When verification is on, the stan plus body are checked against an RSA
 * public key, which loadPublicKey must first have read into static state. Gson and its date format
 * are static and built on first use.
 */
package net.melsafen.jhub.service;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import app.download.crypto.provider.asymmetric.rsa.sign.DigestSignature;
import app.download.http.DownloadEvent;
import app.download.http.DownloadListener;
import app.download.http.Downloader;
import app.download.http.FormPart;
import app.download.http.JsonBody;
import app.download.http.JsonPostDownloader;
import app.download.http.MultipartDownloader;
import app.download.http.Request;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.exception.ErrorCodeException;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.util.PreferenceStore;

public class JSonService {

    private static LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("JSonService");
    /**
     * Base64 public key text, set only by loadPublicKey and null until then.
     */
    private static String storedPublicKey = null;
    /**
     * Both keys are filled lazily on the first sign or verify and kept for this instance's
     * lifetime, so a later savePublicKey or loadPublicKey does not change an already parsed
     * publicKey.
     */
    private RSAPrivateKey privateKey;
    private PublicKey publicKey;
    private static Gson gson;
    private static SimpleDateFormat dateFormat;

    /**
     * Failures come back as a returnType instance carrying an error code rather than as an
     * exception. So returnType must be SonSuccess or a subclass with a public no-argument
     * constructor. If that instance cannot be created, the error is rethrown wrapped in a
     * RuntimeException.
     */
    private Object sendRequest(String url, String path, Object param, Class<?> returnType,
                               List<FormPart> formParts, DownloadListener listener, String ticket, boolean verifySign) {
        byte[] response = null;
        try {
            try {
                response = sendRequestBytes(url, path, param, formParts, listener, ticket, verifySign);

                String string = null;
                try {
                    string = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }

                // An empty reply is reported as error code 99 instead of being handed to Gson.
                if (string != null && string.length() != 0)
                    return gson().fromJson(string, returnType);
                else {
                    SonSuccess newInstance = (SonSuccess) returnType.newInstance();
                    newInstance.setErrorCode(99);
                    return newInstance;
                }
            } catch (ErrorCodeException e) {
                SonSuccess newInstance = (SonSuccess) returnType.newInstance();
                newInstance.setErrorCode(e.getCode());
                return newInstance;
            } catch (Throwable e) {
                log.error("JsonSyntaxException and other unknown exception", e);

                SonSuccess newInstance = (SonSuccess) returnType.newInstance();
                newInstance.setErrorCode(99);
                return newInstance;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Builds, sends and optionally verifies one POST, writing the reply body into output. Failures
     * become ErrorCodeException codes: 460 for an SSL handshake cause, the HTTP status otherwise,
     * 98 when no status was received, and 401 when the reply signature does not check.
     */
    private void writeRequest(String url, String path, Object param, List<FormPart> formParts,
                              DownloadListener listener, OutputStream output, String ticket, boolean verifySign)
            throws ErrorCodeException {
        HashMap map = null;

        // With a null param no body map is built, so form parts are not sent either and the
        // signature covers only the ticket and stan.
        if (param != null) {
            map = new HashMap<String, Object>();
            map.put("param", new JsonBody(null, gson().toJson(param)));
            if (formParts != null)
                for (int i = 0; i < formParts.size(); i++) {
                    FormPart cFormPart = formParts.get(i);
                    map.put("file" + i, cFormPart);
                }
        }

        Request request = new Request(url + path, map, Request.HttpMethod.POST);
        request.headers = new HashMap<String, String>();
        if (ticket != null && ticket.trim().length() > 0)
            request.headers.put("ticket", ticket);

        // A fresh random stan goes into both the request signature and the reply check, so a reply
        // signed for one stan does not verify for another.
        String stan = UUID.randomUUID().toString();
        request.headers.put("stan", stan);
        String data = null;
        // The signed data is the same JSON string that is placed in the body.
        data = map != null && map.get("param") != null ? ((JsonBody) map.get("param")).getJson() : data;
        // If signing fails, sign returns an empty string and the request still goes out with that
        // header.
        request.headers.put("sign", sign(data, ticket, stan));

        request.headers.put("marketPort", String.valueOf(Constants.TWO));
        request.headers.put("versionCode", String.valueOf(43401));
        request.setOutput(output);

        Downloader downloader;
        // Plain JSON posts ignore the caller's listener; only multipart requests forward events to
        // it.
        if (formParts == null) {
            request.acceptGzip = isEnabled();
            downloader = new JsonPostDownloader(request, new DownloadListener() {

                @Override
                public void onEvent(Request request, DownloadEvent event) {
                    // Throwing on FAIL aborts runSynchronously, so the catch below turns the
                    // failure into an error code.
                    if (DownloadEvent.FAIL.equals(event)) {
                        throw new RuntimeException(request.errorText);
                    }
                }
            });
        } else {
            downloader = new MultipartDownloader(request, new DownloadListener() {

                @Override
                public void onEvent(Request request, DownloadEvent event) {
                    // The caller's listener sees each event, including FAIL, before the exception
                    // is thrown.
                    if (listener != null)
                        listener.onEvent(request, event);
                    if (DownloadEvent.FAIL.equals(event)) {
                        throw new RuntimeException(request.errorText);
                    }
                }
            });
        }

        try {
            downloader.runSynchronously();
        } catch (Exception e) {
            // Example: a handshake failure wrapped in request.exception gives 460, a 503 reply
            // gives 503, and a connection that never got a status gives 98.
            if (request.exception.getCause() != null
                    && request.exception.getCause() instanceof SSLHandshakeException)
                throw new ErrorCodeException(460);
            throw new ErrorCodeException(request.statusCode == 0 ? 98 : request.statusCode);
        }

        // The cast holds because sendRequestBytes always passes a ByteArrayOutputStream.
        if (verifySign) {
            boolean verify = verifySignature(stan, (ByteArrayOutputStream) output,
                    request.headers.get("sign"));

            if (!verify) {
                throw new ErrorCodeException(401);
            }
        }

    }

    /**
     * Checks a SHA-256 RSA signature over the stan bytes followed by the whole reply body. Any
     * exception, such as an unparsable key or bad Base64, is logged and counted as a failed check,
     * which writeRequest reports as 401.
     */
    private boolean verifySignature(String stan, ByteArrayOutputStream output, String sign) {
        try {
            if (publicKey == null)
                publicKey = parsePublicKey();

            DigestSignature sig = new DigestSignature.Sha256();
            sig.engineInitVerify(publicKey);

            // getBytes here uses the platform default charset, while sign uses UTF-8 explicitly;
            // for the ASCII UUID text both give the same bytes.
            if (stan != null)
                sig.update(stan.getBytes());

            byte[] bytes = output.toByteArray();
            sig.update(bytes);

            byte[] sigBytes = Base64.decode(sign, Base64.NO_WRAP);
            return sig.engineVerify(sigBytes);

        } catch (Exception e) {
            log.error("Unable to verify response signature", e);
        }

        return false;
    }

    /**
     * Keeps the reply in memory as one byte array so it can be both verified and decoded.
     */
    private byte[] sendRequestBytes(String url, String path, Object param, List<FormPart> formParts,
                                    DownloadListener listener, String ticket, boolean verifySign)
            throws ErrorCodeException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        writeRequest(url, path, param, formParts, listener, outputStream, ticket, verifySign);

        byte[] bytes = outputStream.toByteArray();

        return bytes;
    }

    /**
     * Signs with SHA256withRSA over the param JSON, then the ticket, then the stan, each encoded
     * as UTF-8 and each skipped when null. A request with no param and no ticket therefore signs
     * the stan alone. Returns the Base64 signature without line breaks, or an empty string on any
     * failure.
     */
    private String sign(String output, String ticket, String stan) {
        Signature sign;
        try {
            // The key is fetched only on first use; later requests on this instance reuse it.
            if (privateKey == null)
                privateKey = getKey();

            sign = Signature.getInstance("SHA256withRSA");
            sign.initSign(privateKey);

            if (output != null)
                sign.update(output.getBytes("UTF8"));
            if (ticket != null)
                sign.update(ticket.getBytes("UTF8"));
            if (stan != null)
                sign.update(stan.getBytes("UTF8"));

            byte[] signature = sign.sign();

            String signed = Base64.encodeToString(signature, Base64.NO_WRAP);
            return signed;

        } catch (Exception e1) {
            return "";
        }

    }

    /**
     * Always true, so every plain JSON post asks for a gzip reply.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Built once and shared statically; Dates are written and read as text in the pattern
     * yyyy/MM/dd HH:mm:ss.
     */
    public static Gson gson() {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(JsonElement json, Type typeOfT,
                                        JsonDeserializationContext context) {
                    try {
                        // A date string that does not fit the pattern becomes null instead of
                        // failing the whole parse.
                        return dateFormat().parse(json.getAsString());
                    } catch (ParseException e) {
                        return null;
                    }
                }
            });
            builder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
                @Override
                public JsonElement serialize(Date src, Type typeOfSrc,
                                             JsonSerializationContext context) {
                    return src == null ? null : new JsonPrimitive(dateFormat().format(src));
                }
            });
            gson = builder.create();
        }
        return gson;
    }

    private static SimpleDateFormat dateFormat() {
        if (dateFormat == null)
            dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

        return dateFormat;

    }

    /**
     * Implemented in native code through JNI; sign calls it and caches the result in privateKey.
     */
    private native RSAPrivateKey getKey();

    /**
     * Must run before any verifying request. It fills storedPublicKey from the PREFS_PUBLIC_KEY
     * preference and falls back to the built-in Base64 key.
     */
    public static void loadPublicKey() {
        storedPublicKey = PreferenceStore.getStringOrDefault(JHubApp.me,
                "PREFS_PUBLIC_KEY",
                "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAIKc4+FHljKrTWNXKLEYOteBB+DXmoqGW1RLK+XDbhTKZerltKp3fYr8aTwm0KHlRq746F75KUXeKqqqlgUnogUCAwEAAQ==");
    }

    /**
     * Only persists the key: storedPublicKey keeps its old value until loadPublicKey runs again,
     * and a null argument is ignored.
     */
    public static void savePublicKey(String pEncoded) {

        if (pEncoded != null)
            PreferenceStore.putStringPref(JHubApp.me, "PREFS_PUBLIC_KEY", pEncoded);
    }

    public static String getPublicKey() {
        return storedPublicKey;
    }

    /**
     * Decodes the stored Base64 text as an X.509 SubjectPublicKeyInfo structure and builds an RSA
     * key from it.
     */
    private PublicKey parsePublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] decode = Base64.decode(getPublicKey(), Base64.NO_WRAP);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decode);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        return publicKey;
    }

    /**
     * Verifies the reply signature; the next overload lets the caller turn that off.
     */
    public Object request(String url, String path, Object param, Class<?> returnType, String ticket) {
        return sendRequest(url, path, param, returnType, null, null, ticket, true);
    }

    public Object request(String url, String path, Object param, Class<?> returnType, String ticket,
                          boolean verifySign) {
        return sendRequest(url, path, param, returnType, null, null, ticket, verifySign);
    }

    /**
     * Multipart variant: formParts are sent alongside the param JSON, listener receives the
     * download events, and the signature is verified.
     */
    public Object request(String url, String path, Object param, Class<?> returnType,
                          List<FormPart> formParts, DownloadListener listener, String ticket) {
        return sendRequest(url, path, param, returnType, formParts, listener, ticket, true);
    }
}
