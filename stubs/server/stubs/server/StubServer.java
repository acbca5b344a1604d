/*
 * handle answers the binary paths first, by prefix: the payment page, DASH manifests, download and
 * stream files, avatars, trailers and generated images. Only after those does it read the body,
 * merging a multipart form into one JSON object, and pass it as the request to answer. answer is
 * one synchronized switch over the path; it reads and changes the static state shared by all
 * handler threads: the parsed data tree, the sign-in tickets, the one-time codes, and the maps of
 * factors, download and stream tickets, uploads and chat. Calls must come in order: start runs
 * first, since data and keys stay null until then; user() resolves only a ticket that
 * ws/account/sign, a ws/mtn sign-in or ticketOf issued; and a ws/dl path serves a file only for a
 * ticket that a ws/download call put in downloads or streams beforehand. A path that answer does
 * not know gives 404, and an exception while handling is printed, with the exchange still closed.
 */
package stubs.server;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's server, which can't be had. It answers the POSTs of JHubServiceClient
 * (a Gson JSON body; headers stan, ticket, sign) on 127.0.0.1 from in-memory data seeded from
 * stubs/server/data.json, and signs each answer as JSonService.verifySignature checks it:
 * SHA256withRSA over the request's stan and the body, Base64 in the response header "sign", with a
 * key pair made at start whose public key pointPreferences puts in PREFS_PUBLIC_KEY. One-time codes
 * are printed to the log in place of an SMS. ws/resource/* answers a solid-colour PNG.
 */
public final class StubServer {

    private static String base;
    private static KeyPair keys;
    private static JsonObject data;
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> tickets = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, Long> streams = new ConcurrentHashMap<>();

    /** Starts the server once per class loader and returns its base URL, ending with '/'. */
    public static synchronized String start() throws Exception {
        if (base != null)
            return base;
        data = JsonParser.parseString(Files.readString(Path.of("stubs/server/data.json"))).getAsJsonObject();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.out.println("StubServer: " + base);
        return base;
    }

    /**
     * Points the app's hosts and public key at this server (start() must have run), and has the
     * app read them again as JHubApp.onCreate does, since the app is created before a test runs.
     */
    public static void pointPreferences(Context context) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("PREFS_HOST_HTTPS", base)
                .putString("PREFS_RES_HTTP", base)
                .putString("PREFS_HOST_MESSAGING", MessagingRelay.open().replace("http", "ws") + "ws/messaging")
                .putString("PREFS_PUBLIC_KEY", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()))
                .commit();
        ClassLoader loader = StubServer.class.getClassLoader();
        Class<?> urls = Class.forName("net.melsafen.jhub.jstore.service.ServerUrls", true, loader);
        urls.getMethod("loadHttpsHost").invoke(null);
        urls.getMethod("loadResourceHost").invoke(null);
        Class.forName("net.melsafen.jhub.service.JSonService", true, loader).getMethod("loadPublicKey").invoke(null);
    }

    /** The one-time code last sent to a phone: what its owner reads in the SMS. */
    public static String sms(String phone) {
        return codes.get(phone);
    }

    private static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            byte[] in = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("bank/")) {
                // The bank's gateway can't be had; its stand-in takes no payment.
                send(exchange, 200, "text/html", "<html><body>Payment not made</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ((path.startsWith("ws/dl/movie/") && streams.containsKey(path.split("/")[3])) || path.startsWith("live/")
                    || (path.endsWith(".mpd") && streams.containsKey(path.substring(path.lastIndexOf('/') + 1)))) {
                // A movie stream's, a clip stream's or a live channel's DASH manifest: 20 s of video in three qualities.
                send(exchange, 200, "application/dash+xml", MPD.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("ws/dl/content/") && streams.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
                // A stream ticket's media, a short WAV.
                send(exchange, 200, "audio/wav", wav());
                return;
            }
            if (path.startsWith("ws/dl/content/")) {
                // A download ticket's file, with the CRC the app checks it against.
                JsonObject item = downloads.get(path.split("/")[3]);
                if (item == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
                if (java.util.Arrays.asList("BOOK", "MAGAZINE", "PBOOK", "EBOOK").contains(text(item, "contentType"))) {
                    // A book ticket's file is the book's archive.
                    send(exchange, 200, "application/java-archive", book(item));
                    return;
                }
                byte[] apk = "MUSIC".equals(text(item, "contentType")) ? wav() : item.has("obb")
                        ? ("OBB " + text(item, "obb")).getBytes(StandardCharsets.UTF_8) : apk(item);
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                crc.update(apk);
                exchange.getResponseHeaders().add("apk-crc", String.valueOf(crc.getValue()));
                if (item.has("patchFrom")) {
                    // The installed version's apk is known here: the answer is a patch from it.
                    JsonObject old = item.deepCopy();
                    old.addProperty("versionCode", number(item, "patchFrom"));
                    send(exchange, 200, "application/octet-stream", patch(apk(old), apk));
                    return;
                }
                send(exchange, 200, "application/vnd.android.package-archive", apk);
                return;
            }
            if (path.startsWith("ws/resource/avatar/")) {
                // An account's uploaded picture; none until one is uploaded.
                byte[] avatar = avatars.get(path.substring(19));
                send(exchange, avatar == null ? 404 : 200, "image/jpeg", avatar == null ? new byte[0] : avatar);
                return;
            }
            if (path.startsWith("ws/resource/banner/")) {
                // A title's trailer (the TV page's trailer action plays its banner address).
                send(exchange, 200, "audio/wav", wav());
                return;
            }
            if (path.startsWith("ws/resource/")) {
                send(exchange, 200, "image/png", png(path.hashCode()));
                return;
            }
            String form = exchange.getRequestHeaders().getFirst("Content-Type");
            if (form != null && form.startsWith("multipart/form-data"))
                in = multipart(form, in);
            JsonObject request = in.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject answer = answer(path, request, exchange.getRequestHeaders().getFirst("ticket"));
            if (answer == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keys.getPrivate());
            String stan = exchange.getRequestHeaders().getFirst("stan");
            if (stan != null)
                signature.update(stan.getBytes(StandardCharsets.UTF_8));
            signature.update(body);
            exchange.getResponseHeaders().add("sign", Base64.getEncoder().encodeToString(signature.sign()));
            send(exchange, 200, "application/json;charset=UTF-8", body);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** For tests: a ticket signed in for the data's account with this user name (as ws/account/sign issues one). */
    public static synchronized String ticketOf(String userName) {
        for (JsonElement e : data.getAsJsonArray("accounts"))
            if (userName.equals(text(e.getAsJsonObject(), "userName"))) {
                String ticket = UUID.randomUUID().toString();
                tickets.put(ticket, e.getAsJsonObject());
                return ticket;
            }
        return null;
    }

    /** The answer of one ws/ path, or null for a path this stand-in doesn't serve. */
    static synchronized JsonObject answer(String path, JsonObject request, String ticket) {
        JsonObject out = new JsonObject();
        out.addProperty("errorCode", 0);
        out.addProperty("premium", false);
        switch (path) {
            case "ws/account/msisdn":
                return out;
            case "ws/account/reqOTP": {
                String phone = text(request, "cellPhoneNo");
                if (phone == null)
                    return error(out, 400, "cellPhoneNo is required");
                String code = String.format("%05d", random.nextInt(100000));
                codes.put(phone, code);
                System.out.println("StubServer SMS to " + phone + ": one-time code " + code);
                return out;
            }
            case "ws/account/sign":
                return sign(out, request);
            case "ws/start": {
                JsonElement screen = data.getAsJsonObject("screens").get(String.valueOf(text(request, "pageName")));
                JsonObject answer = screen == null ? new JsonObject() : screen.deepCopy().getAsJsonObject();
                answer.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                if (!out.has("type") && screen != null)
                    out.addProperty("type", "VITRIN");
                JsonArray rows = new JsonArray();
                // One page holds the whole screen.
                if (number(request, "pageNumber") == 0 && answer.has("rows"))
                    rows = answer.getAsJsonArray("rows");
                for (JsonElement row : rows) {
                    JsonObject categoryRow = row.getAsJsonObject().getAsJsonObject("categoryRow");
                    if (categoryRow != null)
                        categoryRow.add("sonItems", items(number(categoryRow, "catId"), text(categoryRow, "type"), 0, 10));
                    JsonObject accountRow = row.getAsJsonObject().getAsJsonObject("accountRow");
                    if (accountRow != null)
                        accountRow.add("accounts", publicAccounts());
                }
                out.add("rows", rows);
                out.addProperty("lastPage", true);
                return out;
            }
            case "ws/list": {
                int size = pageSize(request);
                out.add("items", filter(items(number(request, "catId"), text(request, "type"), 0, Integer.MAX_VALUE),
                        request, (int) number(request, "pageNumber") * size, size));
                return out;
            }
            // TV (search, collections, a title's page, its stream)
            case "ws/content/fetch": {
                JsonObject item = item(number(request, "uuid"));
                if (item == null)
                    return error(out, 404, "No such content");
                item.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                // The version chosen from the content's versions; its count of preview videos.
                for (JsonElement v : item.has("versions") ? item.getAsJsonArray("versions") : new JsonArray())
                    if (number(v.getAsJsonObject(), "versionCode") == number(request, "version"))
                        v.getAsJsonObject().entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                out.addProperty("pvCount", number(item, "pvCount"));
                // A title's video ads and trailer count
                JsonElement media = data.getAsJsonObject("titleMedia").get(String.valueOf(number(item, "uuid")));
                if (media != null)
                    media.getAsJsonObject().entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                out.addProperty("paid", owns(user(ticket), number(item, "uuid")));
                for (JsonElement p : data.getAsJsonArray("producers"))
                    if (number(p.getAsJsonObject(), "id") == number(item, "producerId"))
                        out.add("producer", p);
                // 0: the device's API level is below the content's minimum; 2: it runs there.
                out.addProperty("compatibilityLevel", number(item, "sdkVersion") > number(request, "apiLevel") ? 0 : 2);
                JsonObject related = new JsonObject();
                related.addProperty("title", "More " + text(item, "contentType").toLowerCase());
                related.addProperty("id", 100 * number(item, "uuid"));
                related.addProperty("style", "ListScroll");
                related.addProperty("rowHeight", 160);
                related.addProperty("intent", "charkhoneh://menu/shop/" + text(item, "contentType").toLowerCase());
                related.add("items", items(0, text(item, "contentType"), 0, 10));
                JsonArray rows = new JsonArray();
                rows.add(related);
                out.add("relatedRows", rows);
                // The reviews' summary, once the content has reviews.
                JsonObject summary = reviewSummary(comments("ws/review/list"), number(item, "uuid"));
                if (number(summary, "rateCount") > 0)
                    out.add("sonReviewSummary", summary);
                contentParts(out, item, ticket);
                return out;
            }
            // Push registration
            case "ws/gcm/register":
            case "ws/gcm/update": {
                // A registration is kept under its id with the account (if any) and the device.
                String regId = path.endsWith("register") ? UUID.randomUUID().toString() : text(request, "regId");
                if (!registrations.containsKey(regId) && path.endsWith("update"))
                    return error(out, 185, "Unknown registration");
                JsonObject account = ticket == null ? null : tickets.get(ticket);
                request.addProperty("userName", account == null ? null : text(account, "userName"));
                registrations.put(regId, request);
                out.addProperty("regId", regId);
                return out;
            }
            // Buying, credit, coupons, subscriptions, in-app billing
            case "ws/content/versions": {
                // A content's own versions; else the store app's.
                JsonObject versioned = item(number(request, "uuid"));
                out.add("versions", versioned != null && versioned.has("versions") ? versioned.get("versions") : data.getAsJsonArray("appVersions"));
                return out;
            }
            case "ws/account/device":
                return user(ticket) == null ? error(out, 401, "Sign in first") : out;
            case "ws/content/buyInfo":
            case "ws/inApp2/query": {
                JsonObject article = path.endsWith("query") ? sku(text(request, "packageName"), text(request, "sku"))
                        : article(number(request, "uuid"));
                if (article == null)
                    return error(out, 254, "No such item");
                article.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                out.addProperty("paid", owns(user(ticket), number(article, "articleId")));
                // A bought in-app item: its purchase data and their signature, as the app hands them on.
                if (article.has("sku") && out.get("paid").getAsBoolean()) {
                    out.addProperty("shortDesc", purchase(user(ticket), article));
                    out.addProperty("author", signed(text(out, "shortDesc")));
                }
                return out;
            }
            case "ws/inApp2/skuDetails": {
                JsonArray details = new JsonArray();
                JsonArray wanted = JsonParser.parseString(String.valueOf(text(request, "skuList"))).getAsJsonArray();
                for (JsonElement e : wanted) {
                    JsonObject sku = sku(text(request, "packageName"), e.getAsString());
                    if (sku != null)
                        details.add(String.format("{\"productId\":\"%s\",\"type\":\"%s\",\"price\":\"%d\",\"title\":\"%s\",\"description\":\"%s\"}",
                                text(sku, "sku"), text(sku, "type"), number(sku, "cost"), text(sku, "title"), text(sku, "description")));
                }
                out.add("skus", details);
                return out;
            }
            case "ws/inApp2/purchases": {
                JsonObject user = user(ticket);
                if (user == null)
                    return error(out, 401, "Sign in first");
                JsonArray skus = new JsonArray(), purchases = new JsonArray(), signatures = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("skus")) {
                    JsonObject sku = e.getAsJsonObject();
                    if (text(sku, "packageName").equals(text(request, "packageName")) && owns(user, number(sku, "articleId"))) {
                        skus.add(text(sku, "sku"));
                        purchases.add(purchase(user, sku));
                        signatures.add(signed(purchase(user, sku)));
                    }
                }
                out.add("skus", skus);
                out.add("purchases", purchases);
                out.add("signatures", signatures);
                return out;
            }
            case "ws/inApp2/consumePurchase": {
                JsonObject user = user(ticket);
                if (user == null)
                    return error(out, 401, "Sign in first");
                for (JsonElement e : data.getAsJsonArray("skus")) {
                    JsonObject sku = e.getAsJsonObject();
                    if (text(sku, "packageName").equals(text(request, "packageName")) && owns(user, number(sku, "articleId"))
                            && token(user, sku).equals(text(request, "purchaseToken"))) {
                        user.getAsJsonArray("purchases").remove(new com.google.gson.JsonPrimitive(number(sku, "articleId")));
                        return out;
                    }
                }
                // 8: the item is not owned.
                return error(out, 258, "Not owned");
            }
            case "ws/bought": {
                // The account's (or a followed profile's) purchases, newest first; subs: the subscriptions only.
                JsonObject user = user(ticket), owner = request.has("flwgProfileId") ? find("accounts", "profileId", number(request, "flwgProfileId")) : user;
                if (user == null || owner == null)
                    return error(out, 401, "Sign in first");
                if (!sees(user, owner, "levelBought"))
                    return error(out, 120, "No access");
                JsonArray bought = new JsonArray(), purchases = owner.has("purchases") ? owner.getAsJsonArray("purchases") : new JsonArray();
                int size = pageSize(request), from = (int) number(request, "pageNumber") * size, index = 0;
                for (int i = purchases.size() - 1; i >= 0; i--) {
                    JsonObject article = article(purchases.get(i).getAsLong());
                    if (article == null || request.has("subs") && !article.has("period") || index++ < from || bought.size() >= size)
                        continue;
                    if (article.has("sku")) {
                        // An in-app item shows under its app: the app's page, its title as author.
                        for (JsonElement e : data.getAsJsonArray("items"))
                            if (text(e.getAsJsonObject(), "packageName").equals(text(article, "packageName"))) {
                                article.add("uuid", e.getAsJsonObject().get("uuid"));
                                article.add("contentType", e.getAsJsonObject().get("contentType"));
                                article.add("author", e.getAsJsonObject().get("title"));
                            }
                        article.addProperty("type", "InApp");
                    }
                    article.addProperty("purchaseToken", token(owner, article));
                    article.addProperty("renewable", article.has("period") && !owner.has("cancelled" + number(article, "articleId")));
                    if (article.has("sku") || article.has("period")) {
                        // A subscription is used up once its expiry has passed.
                        String expire = "expire" + number(article, "articleId");
                        article.add("expireDate", owner.get(expire));
                        article.addProperty("consumed", article.has("period") && owner.has(expire) && number(owner, expire) < System.currentTimeMillis());
                    }
                    if (article.has("period"))
                        article.addProperty("type", text(article, "period"));
                    bought.add(article);
                }
                out.add("items", bought);
                return out;
            }
            case "ws/inApp2/cancelSubscribe": {
                // Stops a subscription's renewal: it stays valid until its expiry, and is not renewed.
                JsonObject user = user(ticket);
                if (user == null)
                    return error(out, 401, "Sign in first");
                JsonArray plans = data.getAsJsonArray("skus").deepCopy();
                plans.addAll(data.getAsJsonArray("subscriptions"));
                for (JsonElement e : plans) {
                    JsonObject sku = e.getAsJsonObject();
                    if (sku.has("period") && java.util.Objects.equals(text(sku, "packageName"), text(request, "packageName"))
                            && owns(user, number(sku, "articleId")) && token(user, sku).equals(text(request, "purchaseToken"))) {
                        user.addProperty("cancelled" + number(sku, "articleId"), true);
                        out.add("expireDate", user.get("expire" + number(sku, "articleId")));
                        out.addProperty("renewable", false);
                        return out;
                    }
                }
                return error(out, 258, "No such subscription");
            }
            case "ws/factor/paymentMethods":
                out.add("paymentMethods", data.getAsJsonArray("paymentMethods"));
                out.add("wallets", user(ticket) == null ? data.getAsJsonArray("walletTypes") : user(ticket).getAsJsonArray("wallets"));
                return out;
            case "ws/factor/make": {
                JsonObject user = user(ticket), article = article(number(request, "articleId"));
                if (user == null || article == null)
                    return error(out, user == null ? 401 : 404, user == null ? "Sign in first" : "No such item");
                JsonObject factor = request.deepCopy();
                factor.addProperty("factorId", factors.size() + 1);
                factor.addProperty("amount", number(article, "cost"));
                factor.addProperty("userName", text(user, "userName"));
                factors.put(factors.size() + 1L, factor);
                out.addProperty("factorId", number(factor, "factorId"));
                return out;
            }
            case "ws/factor/payByCredit":
            case "ws/factor/payByDaric": {
                JsonObject user = user(ticket), factor = factors.get(number(request, "factorId"));
                if (user == null || factor == null || !text(user, "userName").equals(text(factor, "userName")))
                    return error(out, 404, "No such factor");
                if (factor.has("paid"))
                    return error(out, 409, "This factor is paid");
                long amount = number(factor, "amount");
                JsonObject wallet = null;
                for (JsonElement w : user.getAsJsonArray("wallets"))
                    if (number(w.getAsJsonObject(), "typeId") == number(request, "walletTypeId"))
                        wallet = w.getAsJsonObject();
                if (path.endsWith("Daric")) {
                    if (number(user, "dericCredit") < amount / 10)
                        return error(out, 402, "Not enough Daric");
                    user.addProperty("dericCredit", number(user, "dericCredit") - amount / 10);
                } else if (wallet == null || number(wallet, "credit") < amount)
                    return error(out, 402, "Not enough credit");
                else
                    wallet.addProperty("credit", number(wallet, "credit") - amount);
                factor.addProperty("paid", true);
                grant(user, number(factor, "articleId"));
                // The payment, listed in the profile's payments tab (ws/bought/payments).
                JsonObject payment = new JsonObject();
                payment.addProperty("userName", text(user, "userName"));
                payment.addProperty("article", text(article(number(factor, "articleId")), "title"));
                payment.addProperty("cost", amount);
                payment.addProperty("method", path.endsWith("Daric") ? "DARIC" : "WALLET");
                payment.addProperty("payDate", System.currentTimeMillis());
                data.getAsJsonArray("payments").add(payment);
                if (factor.has("developerPayload"))
                    user.add("payload" + number(factor, "articleId"), factor.get("developerPayload"));
                return out;
            }
            case "ws/mtn/register": {
                // An operator number to verify: its one-time code goes by SMS.
                JsonObject user = user(ticket);
                String number = text(request, "mtnNum");
                if (user == null || number == null)
                    return error(out, 400, "Sign in and give the number");
                user.addProperty("mtnPending", number);
                codes.put(number, String.format("%05d", random.nextInt(100000)));
                System.out.println("StubServer SMS to " + number + ": one-time code " + codes.get(number));
                return out;
            }
            case "ws/mtn/verify": {
                JsonObject user = user(ticket);
                String number = user == null ? null : text(user, "mtnPending");
                if (number == null || !String.valueOf(codes.get(number)).equals(text(request, "mtnCode")))
                    return error(out, 400, "The one-time code is wrong");
                codes.remove(number);
                user.addProperty("mtnNum", number);
                user.addProperty("mtnVerify", true);
                user.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                return out;
            }
            case "ws/mtn/regsign":
            case "ws/mtn/verifysign": {
                // Sign-in by an operator number: the account with that number gets a one-time code by SMS, then a ticket for it.
                String number = text(request, "mtnNum");
                JsonObject account = null;
                for (JsonElement e : data.getAsJsonArray("accounts"))
                    if (number != null && (number.equals(text(e.getAsJsonObject(), "cellPhoneNo")) || number.equals(text(e.getAsJsonObject(), "mtnNum"))))
                        account = e.getAsJsonObject();
                if (account == null)
                    return error(out, 404, "No account has this number");
                if (path.endsWith("regsign")) {
                    codes.put(number, String.format("%05d", random.nextInt(100000)));
                    System.out.println("StubServer SMS to " + number + ": one-time code " + codes.get(number));
                    out.add("userName", account.get("userName"));
                    return out;
                }
                if (!String.valueOf(codes.get(number)).equals(text(request, "mtnCode")) || !account.get("userName").getAsString().equals(text(request, "username")))
                    return error(out, 400, "The one-time code is wrong");
                codes.remove(number);
                account.addProperty("mtnNum", number);
                account.addProperty("mtnVerify", true);
                String signed = UUID.randomUUID().toString();
                tickets.put(signed, account);
                account.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                out.addProperty("ticket", signed);
                return out;
            }
            case "ws/factor/payByMtn":
                // The operator's billing is a payment service that can't be had: nothing is charged.
                return error(out, 402, "The operator did not confirm the payment");
            case "ws/factor/ipgParams":
            case "ws/factor/ipsParams": {
                JsonObject factor = factors.get(number(request, "paymentId"));
                if (factor == null)
                    return error(out, 404, "No such factor");
                out.addProperty("amount", number(factor, "amount"));
                out.addProperty("merchantId", "stub");
                out.addProperty("gatewayUrl", base + "bank/gateway");
                out.addProperty("returnUrl", "parshub://return");
                return out;
            }
            case "ws/redeem/list": {
                JsonArray redeems = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("redeems"))
                    if (number(request, "walletTypeId") == 0 || number(request, "walletTypeId") == number(e.getAsJsonObject().getAsJsonObject("wallet"), "typeId"))
                        redeems.add(e);
                out.add("sonRedeems", redeems);
                return out;
            }
            case "ws/redeem/fetch": {
                JsonObject redeem = article(number(request, "id"));
                if (redeem == null || !redeem.has("wallet"))
                    return error(out, 404, "No such credit package");
                redeem.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                return out;
            }
            case "ws/coupon/query":
            case "ws/coupon/consume": {
                JsonObject user = user(ticket), coupon = null;
                if (user == null)
                    return error(out, 401, "Sign in first");
                for (JsonElement e : data.getAsJsonArray("coupons"))
                    if (e.getAsJsonObject().get("number").getAsString().equals(text(request, "number")))
                        coupon = e.getAsJsonObject();
                if (coupon == null)
                    return error(out, 151, "No such coupon");
                coupon.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                if (text(coupon, "usedBy") != null)
                    return error(out, 150, "This coupon is used");
                if (path.endsWith("consume")) {
                    for (JsonElement w : user.getAsJsonArray("wallets"))
                        if (number(w.getAsJsonObject(), "typeId") == number(coupon, "walletTypeId"))
                            w.getAsJsonObject().addProperty("credit", number(w.getAsJsonObject(), "credit") + number(coupon, "credit"));
                    coupon.addProperty("usedBy", text(user, "userName"));
                }
                return out;
            }
            case "ws/subscription/list":
            case "ws/subscription/active": {
                JsonArray contents = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("subscriptions")) {
                    JsonObject subscription = e.getAsJsonObject().deepCopy();
                    subscription.addProperty("subscribed", owns(user(ticket), number(subscription, "articleId")));
                    if (path.endsWith("active") || subscription.get("type").getAsString().equals(text(request, "type")))
                        contents.add(subscription);
                }
                out.add("contents", contents);
                return out;
            }
            // Downloads, link tools
            case "ws/download/app/apk":
            case "ws/download/music/part": {
                JsonObject user = user(ticket), item = article(number(request, "uuid"));
                if (item == null)
                    item = album(number(request, "uuid"));
                if (item == null)
                    return error(out, 404, "No such item");
                // A paid item downloads only for its owner.
                if (number(item, "cost") > 0 && !owns(user, number(item, "uuid")))
                    return error(out, 402, "Buy it first");
                // A device with an older version installed (preVersion, its apk's crc in preCRC) gets a
                // patch from this server's apk of that version; the app checks the result against apk-crc.
                if (request.has("preCRC") && number(request, "preVersion") > 0)
                    item.addProperty("patchFrom", number(request, "preVersion"));
                String downloadTicket = UUID.randomUUID().toString();
                downloads.put(downloadTicket, item);
                out.addProperty("downloadTicket", downloadTicket);
                return out;
            }
            case "ws/download/book/drm": {
                // A book's key record, for a signed-in owner of the book (any one for a free book).
                JsonObject user = user(ticket), item = article(number(request, "uuid"));
                if (item == null)
                    return error(out, 404, "No such item");
                if (user == null)
                    return error(out, 401, "Sign in first");
                if (number(item, "cost") > 0 && !owns(user, number(item, "uuid")))
                    return error(out, 402, "Buy it first");
                out.addProperty("keyBase64", Base64.getEncoder().encodeToString(keyRecord(text(user, "userName"), number(item, "uuid"))));
                return out;
            }
            case "ws/download/app/split": {
                // A split of an app: the app's ticket, naming the split.
                for (JsonElement e : data.getAsJsonArray("items"))
                    if (e.getAsJsonObject().has("splits"))
                        for (JsonElement split : e.getAsJsonObject().getAsJsonArray("splits"))
                            if (number(split.getAsJsonObject(), "id") == number(request, "splitId")) {
                                JsonObject item = e.getAsJsonObject().deepCopy();
                                item.addProperty("packageName", text(item, "packageName") + ".split" + number(request, "splitId"));
                                String downloadTicket = UUID.randomUUID().toString();
                                downloads.put(downloadTicket, item);
                                out.addProperty("downloadTicket", downloadTicket);
                                return out;
                            }
                return error(out, 404, "No such split");
            }
            case "ws/download/app/obb":
            case "ws/download/app/patch": {
                JsonObject item = article(number(request, "uuid"));
                String obb = item == null ? null : text(item, path.endsWith("obb") ? "dataObb" : "patchObb");
                if (obb == null)
                    return error(out, 404, "No such obb");
                if (number(item, "cost") > 0 && !owns(user(ticket), number(item, "uuid")))
                    return error(out, 402, "Buy it first");
                item.addProperty("obb", obb);
                String downloadTicket = UUID.randomUUID().toString();
                downloads.put(downloadTicket, item);
                out.addProperty("downloadTicket", downloadTicket);
                return out;
            }
            case "ws/content/change":
                // A package added, replaced or removed on a device.
                if (!data.has("packageChanges"))
                    data.add("packageChanges", new JsonArray());
                data.getAsJsonArray("packageChanges").add(request);
                return out;
            case "ws/search/package": {
                // The QR screen's market link names a package.
                for (JsonElement e : data.getAsJsonArray("items"))
                    if (e.getAsJsonObject().get("packageName").getAsString().equals(text(request, "searchStr"))) {
                        e.getAsJsonObject().entrySet().forEach(f -> out.add(f.getKey(), f.getValue()));
                        return out;
                    }
                return error(out, 120, "No such app");
            }
            // Updates
            case "ws/content/update": {
                // An update is an item whose versionCode is above the installed one.
                JsonArray updates = new JsonArray();
                if (request.has("packages"))
                    for (JsonElement p : request.getAsJsonArray("packages"))
                        for (JsonElement e : data.getAsJsonArray("items"))
                            if (text(e.getAsJsonObject(), "packageName").equals(text(p.getAsJsonObject(), "packageName"))
                                    && number(e.getAsJsonObject(), "versionCode") > number(p.getAsJsonObject(), "versionCode"))
                                updates.add(e);
                out.add("items", updates);
                return out;
            }
            case "ws/campaign/list":
                out.add("campaigns", data.getAsJsonArray("campaigns"));
                return out;
            // Store browsing, categories, lists, search, producers
            case "ws/ads/fetch/rtb": {
                // The bids of the data for the asked ads, each from the service the ad names.
                JsonArray bids = new JsonArray(), ids = request.getAsJsonArray("adsIds"), services = request.getAsJsonArray("rtbServices");
                for (JsonElement b : data.getAsJsonArray("rtbBids"))
                    for (int i = 0; ids != null && i < ids.size(); i++)
                        if (ids.get(i).getAsLong() == number(b.getAsJsonObject(), "adsId")
                                && services.get(i).getAsString().equals(text(b.getAsJsonObject(), "service")))
                            bids.add(b);
                out.add("bids", bids);
                return out;
            }
            case "ws/account/list": {
                // The users, newest (n) first or by experience (x), one page.
                java.util.List<JsonElement> users = new java.util.ArrayList<>();
                publicAccounts().forEach(users::add);
                users.sort(java.util.Comparator.comparingLong(a -> -number(a.getAsJsonObject(), "x".equals(text(request, "sort")) ? "xp" : "profileId")));
                int size = pageSize(request), from = (int) number(request, "pageNumber") * size;
                JsonArray page = new JsonArray();
                users.stream().skip(from).limit(size).forEach(page::add);
                out.add("accounts", page);
                return out;
            }
            case "ws/search/title":
            case "ws/search/text": {
                // Items whose title (or, for text, also author) holds the words, of the type if one is given.
                String words = String.valueOf(text(request, "searchStr")).toLowerCase(), type = text(request, "contentType");
                JsonArray found = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("items")) {
                    JsonObject item = e.getAsJsonObject();
                    if ((type == null || type.equalsIgnoreCase(text(item, "contentType")))
                            && (item.get("title").getAsString().toLowerCase().contains(words)
                            || path.endsWith("text") && String.valueOf(text(item, "author")).toLowerCase().contains(words)))
                        found.add(item);
                }
                int size = pageSize(request);
                out.add("items", filter(found, new JsonObject(), (int) number(request, "pageNumber") * size, size));
                return out;
            }
            case "ws/producer/list": {
                // Producers whose title holds the words, by name (a) or newest publication (n), one page.
                java.util.List<JsonObject> found = new java.util.ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("producers"))
                    if (text(request, "searchStr") == null || e.getAsJsonObject().get("title").getAsString().toLowerCase()
                            .contains(text(request, "searchStr").toLowerCase()))
                        found.add(e.getAsJsonObject());
                if ("a".equals(text(request, "sort")))
                    found.sort(java.util.Comparator.comparing(p -> p.get("title").getAsString()));
                else if ("n".equals(text(request, "sort")))
                    found.sort(java.util.Comparator.comparingLong(p -> -number(p, "lastPublish")));
                int size = pageSize(request);
                JsonArray page = new JsonArray();
                found.stream().skip(number(request, "pageNumber") * size).limit(size).forEach(page::add);
                out.add("producers", page);
                return out;
            }
            case "ws/producer/collections": {
                // The producer (by id, or the owner of the collection) and its collections; 120 for none.
                JsonObject collection = find("collections", "id", number(request, "collectionId"));
                JsonObject producer = find("producers", "id", collection != null ? number(collection, "producerId") : number(request, "producerId"));
                if (producer == null)
                    return error(out, 120, "No such collection");
                JsonArray collections = new JsonArray();
                for (JsonElement c : data.getAsJsonArray("collections"))
                    if (number(c.getAsJsonObject(), "producerId") == number(producer, "id"))
                        collections.add(c);
                out.add("producer", producer);
                out.add("contentCollections", collections);
                return out;
            }
            case "ws/producer/products": {
                // The items of the collection's producer and type, one page.
                JsonObject collection = find("collections", "id", number(request, "collectionId"));
                if (collection == null)
                    return error(out, 120, "No such collection");
                JsonArray found = new JsonArray();
                for (JsonElement e : items(0, text(collection, "type"), 0, Integer.MAX_VALUE))
                    if (number(e.getAsJsonObject(), "producerId") == number(collection, "producerId"))
                        found.add(e);
                int size = pageSize(request);
                JsonObject list = new JsonObject();
                list.add("items", filter(found, new JsonObject(), (int) number(request, "pageNumber") * size, size));
                out.add("sonList", list);
                return out;
            }
            // Media: albums by id, stream tickets (free, bought or subscribed titles), watch time
            case "ws/download/movie/stream":
            case "ws/download/audio/stream": {
                long uuid = number(request, "uuid"), itemUuid = uuid;
                for (JsonElement e : data.getAsJsonArray("tracks"))
                    if (number(e.getAsJsonObject(), "uuid") == uuid)
                        itemUuid = number(e.getAsJsonObject(), "itemUuid");
                JsonObject item = null;
                for (JsonElement e : data.getAsJsonArray("items"))
                    if (number(e.getAsJsonObject(), "uuid") == itemUuid)
                        item = e.getAsJsonObject();
                if (item == null)
                    return error(out, 404, "No such content");
                if (number(item, "cost") > 0 && !owns(user(ticket), itemUuid) && !subscribed(ticket, text(item, "contentType")))
                    return error(out, 402, "Buy this title or subscribe first");
                // A clip streams its DASH manifest, named by its ticket.
                String streamTicket = UUID.randomUUID() + ("CLIP".equals(text(item, "contentType")) ? ".mpd" : "");
                streams.put(streamTicket, uuid);
                out.addProperty("downloadTicket", streamTicket);
                return out;
            }
            case "ws/usage/submit": {
                JsonObject usage = request.deepCopy();
                JsonObject account = ticket == null ? null : tickets.get(ticket);
                if (account != null)
                    usage.add("userName", account.get("userName"));
                data.getAsJsonArray("usages").add(usage);
                return out;
            }
            // Accounts, following, the wall, quests
            case "ws/account/signOut":
                tickets.remove(String.valueOf(ticket));
                return out;
            case "ws/account/query": {
                // The account with its wallets and its profile facts.
                JsonObject me = user(ticket);
                if (me == null)
                    return error(out, 401, "Sign in again");
                me.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                out.addProperty("userPoints", number(me, "xp"));
                out.addProperty("dericCredit", number(me, "dericCredit"));
                out.addProperty("installmentDebit", 0);
                out.addProperty("changeable", !me.has("renamed"));
                for (String key : new String[] {"levelBought", "levelComment", "levelFollowing", "levelRequests"})
                    out.addProperty(key, number(me, key));
                if (!out.has("type"))
                    out.addProperty("type", "Real");
                return out;
            }
            case "ws/account/update": {
                JsonObject me = tickets.get(String.valueOf(ticket));
                if (me == null)
                    return error(out, 401, "Sign in again");
                for (String key : new String[] {"firstName", "lastName", "email", "sex", "education", "introduction"})
                    if (request.has(key))
                        me.add(key, request.get(key));
                // The birth date comes as the app's date text and is kept as epoch milliseconds, as the account answers it.
                if (request.has("birthDate"))
                    me.addProperty("birthDate", java.time.LocalDateTime.parse(text(request, "birthDate"), java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"))
                            .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
                return out;
            }
            case "ws/account/changeUserName": {
                // A user name can be changed once, to one nobody has.
                JsonObject me = tickets.get(String.valueOf(ticket));
                String name = text(request, "userName");
                if (me == null)
                    return error(out, 401, "Sign in again");
                if (me.has("renamed") || name == null)
                    return error(out, 400, "The user name can't be changed");
                for (JsonElement a : data.getAsJsonArray("accounts"))
                    if (name.equalsIgnoreCase(text(a.getAsJsonObject(), "userName")))
                        return error(out, 400, "This user name is taken");
                me.addProperty("userName", name);
                me.addProperty("renamed", true);
                return out;
            }
            case "ws/social/header": {
                JsonObject me = tickets.get(String.valueOf(ticket));
                JsonObject a = request.has("flwgProfileId") ? account(number(request, "flwgProfileId")) : me;
                if (a == null)
                    return error(out, me == null ? 401 : 404, "No such account");
                a.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                out.remove("cellPhoneNo");
                if (!out.has("xp"))
                    out.addProperty("xp", 0);
                // Accepted follows count; requests wait for their answer.
                out.addProperty("flwrCount", follows("flngProfileId", number(a, "profileId")).asList().stream().filter(f -> "ACCEPTED".equals(text(f.getAsJsonObject(), "state"))).count());
                out.addProperty("flngCount", follows("flwrProfileId", number(a, "profileId")).asList().stream().filter(f -> "ACCEPTED".equals(text(f.getAsJsonObject(), "state"))).count());
                for (JsonElement f : me == null || a == me ? new JsonArray() : follows("flwrProfileId", number(me, "profileId")))
                    if (number(f.getAsJsonObject(), "flngProfileId") == number(a, "profileId"))
                        out.add("followship", f);
                // The own header lists the follow requests waiting for an answer.
                JsonArray requests = new JsonArray();
                for (JsonElement f : a == me ? follows("flngProfileId", number(me, "profileId")) : new JsonArray())
                    if ("REQUESTED".equals(text(f.getAsJsonObject(), "state")))
                        requests.add(f);
                out.add("followRequests", requests);
                return out;
            }
            case "ws/social/followers":
            case "ws/social/followings": {
                JsonObject me = tickets.get(String.valueOf(ticket));
                long id = request.has("flwgProfileId") ? number(request, "flwgProfileId") : me == null ? 0 : number(me, "profileId");
                out.add("follows", follows(path.endsWith("followers") ? "flngProfileId" : "flwrProfileId", id));
                return out;
            }
            case "ws/social/follow": {
                JsonObject me = tickets.get(String.valueOf(ticket)), a = account(number(request, "flwgProfileId"));
                if (me == null || a == null)
                    return error(out, me == null ? 401 : 404, "No such account");
                JsonObject f = new JsonObject();
                f.addProperty("id", random.nextInt(Integer.MAX_VALUE));
                f.addProperty("flwrProfileId", number(me, "profileId"));
                f.addProperty("flwrUserName", text(me, "userName"));
                f.addProperty("flngProfileId", number(a, "profileId"));
                f.addProperty("flngUserName", text(a, "userName"));
                // A profile that limits its followings (levelFollowing) takes follows as requests to answer (184).
                f.addProperty("state", number(a, "levelFollowing") > 0 ? "REQUESTED" : "ACCEPTED");
                f.addProperty("requestDate", System.currentTimeMillis());
                data.getAsJsonArray("follows").add(f);
                out.addProperty("errorDetail", number(f, "id"));
                return "REQUESTED".equals(text(f, "state")) ? error(out, 184, "Your follow request waits for " + text(a, "userName") + "'s answer") : out;
            }
            case "ws/social/unFollow":
            case "ws/social/breakFollow": {
                JsonObject me = tickets.get(String.valueOf(ticket));
                String side = path.endsWith("unFollow") ? "flwrProfileId" : "flngProfileId";
                for (JsonElement f : follows(side, me == null ? -1 : number(me, "profileId")))
                    if (number(f.getAsJsonObject(), "id") == number(request, "flwId"))
                        data.getAsJsonArray("follows").remove(f);
                return out;
            }
            case "ws/account/search":
            case "ws/account/searchByNumber": {
                JsonArray accounts = new JsonArray();
                String name = String.valueOf(text(request, "useName")).toLowerCase();
                JsonArray numbers = request.has("numbers") ? request.getAsJsonArray("numbers") : new JsonArray();
                for (JsonElement e : data.getAsJsonArray("accounts")) {
                    JsonObject a = e.getAsJsonObject();
                    if (path.endsWith("Number") ? numbers.contains(a.get("cellPhoneNo")) : text(a, "userName").toLowerCase().contains(name))
                        accounts.add(account(number(a, "profileId")));
                }
                out.add("accounts", accounts);
                return out;
            }
            case "ws/social/main": {
                // The wall: the phone book's members (first page), then the comments of the
                // accounts this one follows, older than pageStartDate, one page of them.
                JsonObject me = tickets.get(String.valueOf(ticket));
                JsonArray events = new JsonArray();
                if (request.has("numbers") && !request.getAsJsonArray("numbers").isEmpty()) {
                    JsonObject row = new JsonObject(), event = new JsonObject();
                    row.add("accounts", answer("ws/account/searchByNumber", request, ticket).get("accounts"));
                    event.add("accountRow", row);
                    events.add(event);
                }
                long before = request.has("pageStartDate") ? number(request, "pageStartDate") : Long.MAX_VALUE;
                for (JsonElement f : follows("flwrProfileId", me == null ? -1 : number(me, "profileId")))
                    for (JsonElement e : data.getAsJsonArray("comments")) {
                        JsonObject c = e.getAsJsonObject().deepCopy();
                        if (c.get("userName").equals(f.getAsJsonObject().get("flngUserName")) && number(c, "date") < before
                                && events.size() < Math.max(1, number(request, "pageSize"))) {
                            for (JsonElement i : data.getAsJsonArray("items"))
                                if (number(i.getAsJsonObject(), "uuid") == number(c, "uuid"))
                                    c.add("item", i);
                            if (!c.has("level"))
                                c.addProperty("level", 0);
                            c.addProperty("userPid", number(f.getAsJsonObject(), "flngProfileId"));
                            c.addProperty("userPoints", number(account(number(f.getAsJsonObject(), "flngProfileId")), "xp"));
                            JsonObject event = new JsonObject();
                            event.add("comment", c);
                            event.addProperty("date", number(c, "date"));
                            events.add(event);
                        }
                    }
                out.add("eventAudits", events);
                return out;
            }
            case "ws/quest/list":
            case "ws/quest/leaderboard": {
                // Quests, the signed-in user's scores in them, and one quest's board, best first.
                JsonObject me = tickets.get(String.valueOf(ticket));
                JsonArray mine = new JsonArray(), board = new JsonArray();
                for (JsonElement u : data.getAsJsonArray("questUsers")) {
                    if (me != null && text(me, "userName").equals(text(u.getAsJsonObject(), "userName")))
                        mine.add(u);
                    if (number(u.getAsJsonObject(), "questId") == number(request, "questId"))
                        board.add(u);
                }
                java.util.List<JsonElement> sorted = board.asList();
                sorted.sort((x, y) -> Long.compare(number(y.getAsJsonObject(), "score"), number(x.getAsJsonObject(), "score")));
                for (int i = 0; i < board.size(); i++) {
                    JsonObject u = board.get(i).getAsJsonObject().deepCopy();
                    u.addProperty("level", i);
                    for (JsonElement a : data.getAsJsonArray("accounts"))
                        if (text(u, "userName").equals(text(a.getAsJsonObject(), "userName")))
                            u.add("uspId", a.getAsJsonObject().get("profileId"));
                    for (JsonElement q : data.getAsJsonArray("quests"))
                        if (number(q.getAsJsonObject(), "questId") == number(u, "questId"))
                            u.add("unit", q.getAsJsonObject().get("unit"));
                    board.set(i, u);
                }
                // Each quest with this user's score; a reached win score that is not claimed yet is a win to claim.
                JsonArray quests = new JsonArray(), wins = new JsonArray();
                for (JsonElement q : data.getAsJsonArray("quests")) {
                    JsonObject quest = q.getAsJsonObject().deepCopy();
                    quest.addProperty("score", 0);
                    for (JsonElement u : mine)
                        if (number(u.getAsJsonObject(), "questId") == number(quest, "questId")) {
                            quest.add("score", u.getAsJsonObject().get("score"));
                            quest.addProperty("completed", u.getAsJsonObject().has("claimed"));
                            if (number(u.getAsJsonObject(), "score") >= number(quest, "winScore") && !u.getAsJsonObject().has("claimed")) {
                                JsonObject win = new JsonObject();
                                win.add("questId", quest.get("questId"));
                                win.addProperty("questWinnerId", data.getAsJsonArray("questUsers").asList().indexOf(u) + 1);
                                win.add("giftTitle", quest.get("winGiftTitle"));
                                wins.add(win);
                            }
                        }
                    quests.add(quest);
                }
                out.add("sonQuests", quests);
                out.add("sonWins", wins);
                out.add("sonQuestUsers", mine);
                out.add("leaderBoard", board);
                return out;
            }
            // Chat (members are cloud registrations; each event goes out on the messaging relay)
            case "ws/chat/join":
            case "ws/chat/leave": {
                String regId = text(request, "regId");
                if (!registrations.containsKey(regId))
                    return error(out, 190, "Unknown registration");
                boolean join = path.endsWith("join");
                if (!join && !chatMembers.containsKey(regId))
                    return error(out, 192, "Not a member");
                JsonObject account = ticket == null ? null : tickets.get(ticket);
                String userName = account == null ? "guest-" + regId.substring(0, 4) : text(account, "userName");
                if (join)
                    chatMembers.put(regId, userName);
                else
                    chatMembers.remove(regId);
                JsonObject event = new JsonObject();
                event.addProperty("id", join ? -1 : -2);
                event.addProperty("userName", userName);
                MessagingRelay.send(event.toString());
                return out;
            }
            case "ws/chat/send": {
                JsonObject account = ticket == null ? null : tickets.get(ticket);
                if (account == null)
                    return error(out, 401, "Sign in first");
                if (!chatMembers.containsKey(text(request, "regId")))
                    return error(out, 192, "Not a member");
                JsonObject message = new JsonObject();
                message.addProperty("id", chatLog.size() + 1);
                message.addProperty("userName", text(account, "userName"));
                message.add("body", request.get("body"));
                chatLog.add(message);
                MessagingRelay.send(message.toString());
                out.add("id", message.get("id"));
                return out;
            }
            case "ws/chat/report": {
                if (user(ticket) == null)
                    return error(out, 401, "Sign in first");
                for (JsonElement id : request.getAsJsonArray("cmIds")) {
                    if (id.getAsLong() < 1 || id.getAsLong() > chatLog.size())
                        return error(out, 191, "No such message");
                    chatLog.get(id.getAsInt() - 1).addProperty("reported", true);
                }
                return out;
            }
            case "ws/chat/members": {
                JsonArray accounts = new JsonArray();
                for (String userName : new java.util.TreeSet<>(chatMembers.values())) {
                    JsonObject member = new JsonObject();
                    member.addProperty("userName", userName);
                    accounts.add(member);
                }
                out.add("accounts", accounts);
                return out;
            }
            // Profile tabs (requests, payments, comments, privacy), avatar, quest claims
            case "ws/request/requestsOf":
            case "ws/bought/payments":
            case "ws/comment/commentsOf": {
                // The ticket's account's lists, or another profile's where its privacy level lets this one see them.
                JsonObject me = user(ticket), owner = request.has("flwgProfileId") ? find("accounts", "profileId", number(request, "flwgProfileId")) : me;
                if (owner == null)
                    return error(out, me == null ? 401 : 404, "No such account");
                if (!sees(me, owner, path.contains("request") ? "levelRequests" : "levelComment"))
                    return error(out, 120, "No access");
                JsonArray list = new JsonArray();
                String name = text(owner, "userName");
                if (path.endsWith("payments") || path.contains("request"))
                    for (JsonElement e : data.getAsJsonArray(path.endsWith("payments") ? "payments" : "requests"))
                        if (name.equals(text(e.getAsJsonObject(), "userName")))
                            list.add(path.endsWith("payments") ? e : requested(text(e.getAsJsonObject(), "packageName")));
                if (path.startsWith("ws/comment"))
                    for (JsonElement e : data.getAsJsonArray("comments"))
                        if (name.equals(text(e.getAsJsonObject(), "userName"))) {
                            JsonObject c = e.getAsJsonObject().deepCopy();
                            c.add("item", item(number(c, "uuid")));
                            c.add("userPid", owner.get("profileId"));
                            c.addProperty("level", 0);
                            list.add(c);
                        }
                int size = pageSize(request);
                JsonArray page = new JsonArray();
                list.asList().stream().skip(number(request, "pageNumber") * size).limit(size).forEach(page::add);
                out.add(path.endsWith("payments") ? "payments" : path.startsWith("ws/comment") ? "comments" : "items", page);
                return out;
            }
            case "ws/quest/claim": {
                // A win's gift, once: the quest's credit goes to the winner's wallet.
                JsonObject me = user(ticket);
                int index = (int) number(request, "questWinnerId") - 1;
                JsonArray users = data.getAsJsonArray("questUsers");
                JsonObject win = index >= 0 && index < users.size() ? users.get(index).getAsJsonObject() : null;
                JsonObject quest = win == null ? null : find("quests", "questId", number(win, "questId"));
                if (me == null || quest == null || !text(me, "userName").equals(text(win, "userName")) || number(win, "score") < number(quest, "winScore"))
                    return error(out, 404, "No such win");
                if (win.has("claimed"))
                    return error(out, 409, "This gift is claimed");
                win.addProperty("claimed", true);
                for (JsonElement w : me.getAsJsonArray("wallets"))
                    if (number(w.getAsJsonObject(), "typeId") == 1)
                        w.getAsJsonObject().addProperty("credit", number(w.getAsJsonObject(), "credit") + number(quest, "giftCredit"));
                return out;
            }
            case "ws/account/notify/config/get":
            case "ws/account/notify/config/set": {
                // The notification switches of a channel (cloud, telegram, email), named channel.switch, off until set.
                JsonObject me = user(ticket);
                if (me == null)
                    return error(out, 401, "Sign in again");
                if (!me.has("notify"))
                    me.add("notify", new JsonObject());
                JsonObject values = me.getAsJsonObject("notify");
                if (path.endsWith("set")) {
                    for (JsonElement c : request.getAsJsonArray("configs"))
                        values.add(text(c.getAsJsonObject(), "name"), c.getAsJsonObject().get("value"));
                    return out;
                }
                JsonArray configs = new JsonArray();
                for (JsonElement c : data.getAsJsonArray("notifyConfigs")) {
                    JsonObject config = c.getAsJsonObject().deepCopy();
                    config.addProperty("name", text(request, "name") + "." + text(config, "name"));
                    config.addProperty("value", values.has(text(config, "name")) ? text(values, text(config, "name")) : "false");
                    configs.add(config);
                }
                out.add("configs", configs);
                return out;
            }
            case "ws/account/uploadAvatar":
            case "ws/account/deleteAvatar": {
                // The account's picture, served at ws/resource/avatar/<profileId> until it is deleted.
                JsonObject me = user(ticket);
                if (me == null)
                    return error(out, 401, "Sign in again");
                String id = String.valueOf(number(me, "profileId"));
                if (path.endsWith("deleteAvatar"))
                    return avatars.remove(id) == null ? error(out, 404, "No picture") : out;
                if (!request.has("file0"))
                    return error(out, 400, "No picture");
                avatars.put(id, Base64.getDecoder().decode(text(request.getAsJsonObject("file0"), "bytes")));
                out.addProperty("errorDetail", "Your picture was stored");
                return out;
            }
            case "ws/social/answer": {
                // A follow request to this account answered: 1 accepts, 0 rejects (drops it), -1 blocks.
                JsonObject me = user(ticket);
                for (JsonElement f : follows("flngProfileId", me == null ? -1 : number(me, "profileId")))
                    if (number(f.getAsJsonObject(), "id") == number(request, "flwId")) {
                        if (number(request, "answer") == 0)
                            data.getAsJsonArray("follows").remove(f);
                        f.getAsJsonObject().addProperty("state", number(request, "answer") > 0 ? "ACCEPTED" : "BLOCKED");
                        return out;
                    }
                return error(out, 404, "No such request");
            }
            case "ws/account/updatePrivacy": {
                JsonObject me = user(ticket);
                if (me == null)
                    return error(out, 401, "Sign in again");
                for (String key : new String[] {"levelBought", "levelComment", "levelFollowing", "levelRequests"})
                    me.addProperty(key, number(request, key));
                return out;
            }
            // Content pages, comments, reviews, wiki, favourites
            case "ws/content/query": {
                // The items of the given uuids, in their order (the favourites list).
                JsonArray found = new JsonArray();
                if (request.has("uuids"))
                    for (JsonElement uuid : request.getAsJsonArray("uuids"))
                        if (item(uuid.getAsLong()) != null)
                            found.add(item(uuid.getAsLong()));
                out.add("items", found);
                return out;
            }
            case "ws/content/queryType": {
                // The content a link names, with its type (QrActivity opens its page).
                JsonObject item = item(number(request, "uuid"));
                if (item == null)
                    return error(out, 404, "No such content");
                item.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                return out;
            }
            case "ws/account/fetch": {
                // The account a profile link names by its user name.
                for (JsonElement e : data.getAsJsonArray("accounts"))
                    if (java.util.Objects.equals(text(e.getAsJsonObject(), "userName"), text(request, "useName"))) {
                        out.add("profileId", e.getAsJsonObject().get("profileId"));
                        out.add("userName", e.getAsJsonObject().get("userName"));
                        return out;
                    }
                return error(out, 404, "No such account");
            }
            case "ws/wiki/fetch":
            case "ws/wiki/submit": {
                // The user's own wiki text of a content, beside the content's description; a submit replaces it.
                JsonObject account = ticket == null ? null : tickets.get(ticket), content = item(number(request, "uuid"));
                if (account == null)
                    return error(out, 401, "Sign in first");
                if (content == null)
                    return error(out, 404, "No such content");
                JsonArray wikis = comments("ws/wiki");
                JsonObject wiki = null;
                for (JsonElement e : wikis)
                    if (number(e.getAsJsonObject(), "uuid") == number(request, "uuid") && account.get("userName").equals(e.getAsJsonObject().get("userName")))
                        wiki = e.getAsJsonObject();
                if (path.endsWith("submit")) {
                    if (text(request, "comment") == null)
                        return error(out, 400, "comment is required");
                    if (wiki == null)
                        wikis.add(wiki = new JsonObject());
                    wiki.addProperty("uuid", number(request, "uuid"));
                    wiki.add("userName", account.get("userName"));
                    wiki.add("userPid", account.get("profileId"));
                    wiki.addProperty("wiki", text(request, "comment"));
                    wiki.addProperty("subdate", System.currentTimeMillis());
                    wiki.add("item", content);
                    return out;
                }
                if (wiki != null)
                    wiki.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                out.add("description", content.get("description"));
                return out;
            }
            case "ws/wiki/wikiOf": {
                JsonArray list = new JsonArray();
                for (JsonElement e : comments("ws/wiki"))
                    if (number(e.getAsJsonObject(), "userPid") == (request.has("flwgProfileId") ? number(request, "flwgProfileId") : user(ticket) == null ? -1 : number(user(ticket), "profileId")))
                        list.add(e);
                out.add("wikiList", list);
                return out;
            }
            case "ws/comment/list":
            case "ws/review/list":
            case "ws/pcomment/list": {
                // A page of the content's comments (reviews; the user's messages to its publisher), newest first.
                JsonArray all = comments(path), page = new JsonArray();
                JsonObject user = ticket == null ? null : tickets.get(ticket);
                if (path.startsWith("ws/pcomment") && user == null)
                    return error(out, 401, "Sign in first");
                int size = pageSize(request), index = 0;
                for (int i = all.size() - 1; i >= 0; i--)
                    if (number(all.get(i).getAsJsonObject(), "uuid") == number(request, "uuid")
                            && (!path.startsWith("ws/pcomment") || user.get("userName").equals(all.get(i).getAsJsonObject().get("userName")))
                            && index++ >= number(request, "pageNumber") * size && page.size() < size)
                        page.add(all.get(i));
                // A comment's depth in its thread: top-level comments are level 0.
                for (JsonElement c : page) {
                    for (JsonElement a : data.getAsJsonArray("accounts"))
                        if (a.getAsJsonObject().get("userName").equals(c.getAsJsonObject().get("userName")))
                            c.getAsJsonObject().add("userPid", a.getAsJsonObject().get("profileId"));
                    for (String key : new String[]{"level", "ups", "downs", "subdate"})
                        if (!c.getAsJsonObject().has(key))
                            c.getAsJsonObject().addProperty(key, key.equals("subdate") ? 1700000000000L : 0);
                    if (path.startsWith("ws/review"))
                        c.getAsJsonObject().add("template", data.get("reviewTemplate"));
                }
                out.add("comments", page);
                out.addProperty("commentable", ticket != null && tickets.containsKey(ticket));
                if (path.startsWith("ws/review"))
                    out.add("summary", reviewSummary(all, number(request, "uuid")));
                return out;
            }
            case "ws/review/last": {
                // The ticket's account's latest review of the content, if any.
                JsonObject account = ticket == null ? null : tickets.get(ticket);
                for (JsonElement e : data.getAsJsonArray("reviews"))
                    if (account != null && number(e.getAsJsonObject(), "uuid") == number(request, "uuid")
                            && account.get("userName").equals(e.getAsJsonObject().get("userName")))
                        e.getAsJsonObject().entrySet().forEach(x -> out.add(x.getKey(), x.getValue()));
                return out;
            }
            case "ws/comment/submit":
            case "ws/review/submit":
            case "ws/pcomment/store": {
                JsonObject account = ticket == null ? null : tickets.get(ticket);
                if (account == null)
                    return error(out, 401, "Sign in first");
                if (text(request, "comment") == null)
                    return error(out, 400, "comment is required");
                JsonArray all = comments(path);
                JsonObject comment = request.deepCopy();
                comment.addProperty("id", all.size() + 1);
                comment.addProperty("userName", text(account, "userName"));
                comment.addProperty("level", number(request, "commentId") == 0 ? 0 : 1);
                comment.addProperty("subdate", System.currentTimeMillis());
                comment.addProperty("ups", 0);
                comment.addProperty("downs", 0);
                all.add(comment);
                out.addProperty("errorDetail", "Your comment was stored");
                return out;
            }
            case "ws/comment/thumb":
            case "ws/comment/complaint": {
                if (ticket == null || !tickets.containsKey(ticket))
                    return error(out, 401, "Sign in first");
                long id = number(request, path.endsWith("thumb") ? "commentId" : "id");
                for (JsonElement e : data.getAsJsonArray("comments")) {
                    JsonObject c = e.getAsJsonObject();
                    if (number(c, "id") != id)
                        continue;
                    if (path.endsWith("complaint"))
                        c.addProperty("complaints", number(c, "complaints") + 1);
                    else {
                        String key = number(request, "rank") > 0 ? "ups" : "downs";
                        c.addProperty(key, number(c, key) + 1);
                    }
                    return out;
                }
                return error(out, 404, "No such comment");
            }
            // Clip uploads: an uploader's permissions, collections and video files, the clips made of them
            case "ws/account/permissions": {
                JsonObject me = user(ticket);
                if (me == null)
                    return error(out, 401, "Sign in again");
                out.add("permissions", me.has("permissions") ? me.get("permissions") : new JsonArray());
                return out;
            }
            case "ws/account/commerce": {
                JsonObject me = user(ticket);
                return me == null ? error(out, 401, "Sign in again") : me.has("commerce") ? out : error(out, 403, "Not a seller yet");
            }
            case "ws/collection/list":
            case "ws/collection/create": {
                JsonObject me = uploader(ticket);
                if (me == null)
                    return error(out, 403, "No upload permission");
                if (path.endsWith("list")) {
                    JsonArray mine = new JsonArray();
                    for (JsonElement c : data.getAsJsonArray("collections"))
                        if (number(c.getAsJsonObject(), "producerId") == number(me, "producerId")
                                && String.valueOf(text(request, "type")).equalsIgnoreCase(text(c.getAsJsonObject(), "type")))
                            mine.add(c);
                    out.add("collections", mine);
                    return out;
                }
                if (text(request, "title") == null)
                    return error(out, 400, "title is required");
                JsonObject c = new JsonObject();
                c.addProperty("id", 1000 + data.getAsJsonArray("collections").size());
                c.addProperty("producerId", number(me, "producerId"));
                c.addProperty("title", text(request, "title"));
                c.addProperty("type", text(request, "type"));
                data.getAsJsonArray("collections").add(c);
                c.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                return out;
            }
            case "ws/video/upload": {
                // The answer's errorDetail is the new file's id.
                JsonObject me = uploader(ticket), file = request.getAsJsonObject("file0");
                if (me == null)
                    return error(out, 403, "No upload permission");
                if (file == null)
                    return error(out, 400, "No file sent");
                String id = UUID.randomUUID().toString();
                file.addProperty("owner", number(me, "profileId"));
                videos.put(id, file);
                out.addProperty("errorDetail", id);
                return out;
            }
            case "ws/video/get": {
                // Its frames to pick a cover from (screenshot paths) and the formats it can be had in: the one it came in.
                JsonObject video = video(ticket, text(request, "fileId"));
                if (video == null)
                    return error(out, 404, "No such video");
                JsonArray frames = new JsonArray(), formats = new JsonArray();
                for (int i = 0; i < 3; i++)
                    frames.add("clip/" + text(request, "fileId") + "/" + i);
                formats.add(0);
                out.add("frames", frames);
                out.add("validVFormats", formats);
                return out;
            }
            case "ws/content/create": {
                // A clip in one of the uploader's collections, unlisted until its video is submitted.
                JsonObject me = uploader(ticket), collection = find("collections", "id", number(request, "collectionId"));
                if (me == null)
                    return error(out, 403, "No upload permission");
                if (collection == null || number(collection, "producerId") != number(me, "producerId"))
                    return error(out, 404, "No such collection");
                if (text(request, "title") == null)
                    return error(out, 400, "title is required");
                JsonObject clip = new JsonObject();
                long uuid = 7000 + clips.size();
                clip.addProperty("uuid", uuid);
                clip.addProperty("id", uuid);
                clip.addProperty("contentType", "CLIP");
                clip.addProperty("packageName", "clip." + uuid);
                clip.addProperty("versionCode", 1);
                clip.addProperty("cost", number(request, "price"));
                clip.addProperty("producerId", number(me, "producerId"));
                clip.addProperty("author", text(me, "userName"));
                for (String key : new String[] {"title", "catId", "collectionId", "shortDesc", "description", "tags", "frame"})
                    if (request.has(key))
                        clip.add(key, request.get(key));
                clips.put(uuid, clip);
                clip.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                return out;
            }
            case "ws/video/submit": {
                // The video becomes the clip's, in the formats asked for, and the clip is listed.
                JsonObject me = uploader(ticket), clip = clips.get(number(request, "uuid"));
                if (me == null)
                    return error(out, 403, "No upload permission");
                if (clip == null || number(clip, "producerId") != number(me, "producerId") || video(ticket, text(request, "fileId")) == null)
                    return error(out, 404, "No such clip or video");
                for (String key : new String[] {"fileId", "extension", "qualities"})
                    clip.add(key, request.get(key));
                clips.remove(number(request, "uuid"));
                data.getAsJsonArray("items").add(clip);
                return out;
            }
            default:
                if (path.startsWith("ws/category/")) {
                    JsonArray categories = new JsonArray();
                    for (JsonElement c : data.getAsJsonArray("categories"))
                        if (c.getAsJsonObject().get("type").getAsString().equalsIgnoreCase(path.substring(12))
                                && !c.getAsJsonObject().has("parentId"))
                            categories.add(withSubs(c.getAsJsonObject()));
                    out.add("categories", categories);
                    return out;
                }
                return null;
        }
    }


    // Uploaded video files by id (a multipart request's file part, with its owner) and the clips made, by uuid
    private static final Map<String, JsonObject> videos = new ConcurrentHashMap<>();
    private static final Map<Long, JsonObject> clips = new ConcurrentHashMap<>();

    /** The signed-in account of a ticket if it may upload clips (it has a permission); a new uploader gets its own producer page. */
    private static JsonObject uploader(String ticket) {
        JsonObject me = user(ticket);
        if (me == null || !me.has("permissions") || me.getAsJsonArray("permissions").size() == 0)
            return null;
        if (!me.has("producerId")) {
            JsonObject producer = new JsonObject();
            producer.addProperty("id", data.getAsJsonArray("producers").size() + 1);
            producer.addProperty("title", text(me, "userName"));
            producer.addProperty("type", "real");
            data.getAsJsonArray("producers").add(producer);
            me.addProperty("producerId", number(producer, "id"));
        }
        return me;
    }

    /** An uploaded video file of the ticket's account. */
    private static JsonObject video(String ticket, String fileId) {
        JsonObject me = user(ticket), video = fileId == null ? null : videos.get(fileId);
        return me != null && video != null && number(video, "owner") == number(me, "profileId") ? video : null;
    }

    /** For tests: the bytes of an uploaded video file. */
    public static byte[] uploaded(String fileId) {
        JsonObject video = videos.get(fileId);
        return video == null ? null : Base64.getDecoder().decode(video.get("bytes").getAsString());
    }

    /**
     * A multipart POST (JSonService with form parts) as a JSON request: its JSON part, and each
     * file part as fileN {fileName, bytes (Base64)}.
     */
    private static byte[] multipart(String type, byte[] in) {
        String body = new String(in, StandardCharsets.ISO_8859_1);
        JsonObject request = new JsonObject();
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            String head = part.substring(0, split);
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                JsonObject file = new JsonObject();
                file.addProperty("fileName", head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
                file.addProperty("bytes", Base64.getEncoder().encodeToString(content));
                request.add("file" + request.keySet().stream().filter(k -> k.startsWith("file")).count(), file);
            } else
                JsonParser.parseString(new String(content, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()
                        .forEach(e -> request.add(e.getKey(), e.getValue()));
        }
        return request.toString().getBytes(StandardCharsets.UTF_8);
    }

    // Whether the account (null: a guest) may see the owner's list kept by its privacy level: 0 everyone, 1 followers, 2 nobody
    private static boolean sees(JsonObject me, JsonObject owner, String level) {
        if (me == owner || number(owner, level) == 0)
            return true;
        for (JsonElement f : follows("flngProfileId", number(owner, "profileId")))
            if (me != null && number(owner, level) == 1 && number(f.getAsJsonObject(), "flwrProfileId") == number(me, "profileId")
                    && "ACCEPTED".equals(text(f.getAsJsonObject(), "state")))
                return true;
        return false;
    }

    /** A requested app: the store's item of the package, or just its package name. */
    private static JsonObject requested(String packageName) {
        for (JsonElement e : data.getAsJsonArray("items"))
            if (packageName.equals(text(e.getAsJsonObject(), "packageName")))
                return e.getAsJsonObject();
        JsonObject i = new JsonObject();
        i.addProperty("packageName", packageName);
        i.addProperty("title", packageName);
        return i;
    }

    // The accounts' pictures by profile id
    private static final Map<String, byte[]> avatars = new ConcurrentHashMap<>();

    // Chat members (registration id to user name) and the messages sent, by id - 1
    private static final Map<String, String> chatMembers = new ConcurrentHashMap<>();
    public static final java.util.List<JsonObject> chatLog = new java.util.ArrayList<>();

    // Factors made by ws/factor/make, by id
    private static final Map<Long, JsonObject> factors = new ConcurrentHashMap<>();

    // Download tickets and the item each one fetches
    private static final Map<String, JsonObject> downloads = new ConcurrentHashMap<>();

    // The book keys issued, by user name and book
    private static final Map<String, byte[]> bookKeys = new ConcurrentHashMap<>();

    /** For tests: the book key issued to an account, or null. */
    public static byte[] bookKey(String userName, long uuid) {
        return bookKeys.get(userName + "/" + uuid);
    }

    /** A key record as the app reads it: limit date (none), play and forward limits (none), the key's length and bytes. */
    private static byte[] keyRecord(String userName, long uuid) {
        byte[] key = bookKeys.computeIfAbsent(userName + "/" + uuid, k -> {
            byte[] made = new byte[16];
            random.nextBytes(made);
            return made;
        });
        return java.nio.ByteBuffer.allocate(8 + 4 + 4 + 2 + key.length).putLong(Long.MAX_VALUE).putInt(0).putInt(0)
                .putShort((short) key.length).put(key).array();
    }

    /** The album item whose tracks hold this track. */
    private static JsonObject album(long trackUuid) {
        for (JsonElement e : data.getAsJsonArray("items"))
            for (JsonElement t : e.getAsJsonObject().has("tracks") ? e.getAsJsonObject().getAsJsonArray("tracks") : new JsonArray())
                if (number(t.getAsJsonObject(), "uuid") == trackUuid)
                    return e.getAsJsonObject().deepCopy();
        return null;
    }

    /**
     * A book's archive as BookLoader reads it, made from the item: jbook.xml (identification, one chapter), the
     * chapter and images/cover.jpg, signed (as jarsigner signs) with the key whose certificate the app's asset key
     * store "jbook" trusts (tools/android-res.sh makes both in target/jbook).
     */
    private static byte[] book(JsonObject item) throws Exception {
        String title = xml(text(item, "title")), author = xml(text(item, "author")), publisher = "";
        for (JsonElement p : data.getAsJsonArray("producers"))
            if (number(p.getAsJsonObject(), "id") == number(item, "producerId"))
                publisher = xml(text(p.getAsJsonObject(), "title"));
        StringBuilder chapter = new StringBuilder("<html><body>");
        for (int i = 0; i < 12; i++)
            chapter.append("<p>").append(title).append(", by ").append(author).append(", published by ").append(publisher).append(".</p>");
        BufferedImage image = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x404040 | ((int) number(item, "uuid") * 0x9e3779 & 0xbfbfbf)));
        g.fillRect(0, 0, 300, 400);
        g.dispose();
        ByteArrayOutputStream cover = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", cover);
        Path unsigned = Files.createTempFile("book", ".jar");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(unsigned))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("jbook.xml"));
            zip.write(("<jbook version=\"1\"><identification uuid=\"" + number(item, "uuid") + "\" type=\""
                    + text(item, "contentType").toLowerCase() + "\"><title>" + title + "</title><author><name post=\"write\">"
                    + author + "</name></author><publish publisher=\"" + publisher + "\"/></identification><toc><chapter title=\""
                    + title + "\" path=\"c1.html\"/></toc></jbook>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new java.util.zip.ZipEntry("c1.html"));
            zip.write(chapter.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new java.util.zip.ZipEntry("images/cover.jpg"));
            zip.write(cover.toByteArray());
        }
        char[] pass = "stubserver".toCharArray();
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = Files.newInputStream(Path.of("target/jbook/signer.p12"))) {
            keys.load(in, pass);
        }
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(unsigned.toFile())) {
            new jdk.security.jarsigner.JarSigner.Builder((java.security.PrivateKey) keys.getKey("jbook", pass),
                    java.security.cert.CertificateFactory.getInstance("X.509").generateCertPath(
                            java.util.Arrays.asList(keys.getCertificateChain("jbook")))).build().sign(zip, signed);
        } finally {
            Files.delete(unsigned);
        }
        return signed.toByteArray();
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** For tests: the apk this server makes for a version of an item (what a device installed). */
    public static byte[] apk(long uuid, long versionCode) throws java.io.IOException {
        JsonObject item = article(uuid);
        item.addProperty("versionCode", versionCode);
        return apk(item);
    }

    /** A small apk of an item: a zip with its manifest and a dex of 2 KB, the same bytes each time. */
    private static byte[] apk(JsonObject item) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (String name : new String[] {"AndroidManifest.xml", "classes.dex"}) {
                java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(name);
                entry.setTime(0);
                zip.putNextEntry(entry);
                byte[] dex = new byte[2048];
                new java.util.Random(number(item, "uuid")).nextBytes(dex);
                zip.write(name.endsWith("dex") ? dex : ("<manifest package=\"" + text(item, "packageName")
                        + "\" android:versionCode=\"" + number(item, "versionCode") + "\"/>").getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** A bsdiff (BSDIFF40) patch turning old into apk: one control entry, the bytes' differences, no extra. */
    private static byte[] patch(byte[] old, byte[] apk) throws java.io.IOException {
        byte[] ctrl = new byte[24], diff = new byte[apk.length], header = new byte[32];
        offout(ctrl, 0, apk.length);
        for (int i = 0; i < apk.length; i++)
            diff[i] = (byte) (apk[i] - (i < old.length ? old[i] : 0));
        byte[][] blocks = {ctrl, diff, new byte[0]};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        System.arraycopy("BSDIFF40".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 8);
        for (int b = 0; b < 3; b++) {
            ByteArrayOutputStream bz = new ByteArrayOutputStream();
            try (OutputStream out = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream(bz)) {
                out.write(blocks[b]);
            }
            if (b < 2)
                offout(header, 8 + 8 * b, bz.size());
            bz.writeTo(body);
        }
        offout(header, 24, apk.length);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(header);
        body.writeTo(all);
        return all.toByteArray();
    }

    private static void offout(byte[] b, int o, long v) {
        for (int i = 0; i < 8; i++)
            b[o + i] = (byte) (v >>> (8 * i));
    }

    /** The signed-in account of a ticket; each account has a wallet of each type, empty at first. */
    private static JsonObject user(String ticket) {
        JsonObject user = ticket == null ? null : tickets.get(ticket);
        if (user != null && !user.has("wallets"))
            user.add("wallets", data.getAsJsonArray("walletTypes").deepCopy());
        return user;
    }

    /** A thing sold under an article id: a content item (its uuid), a credit package or an in-app item. */
    private static JsonObject article(long articleId) {
        for (String list : new String[] {"items", "redeems", "skus", "subscriptions"})
            for (JsonElement e : data.getAsJsonArray(list)) {
                JsonObject a = e.getAsJsonObject().deepCopy();
                if (!a.has("articleId"))
                    a.addProperty("articleId", number(a, "uuid"));
                if (number(a, "articleId") == articleId)
                    return a;
            }
        return null;
    }

    private static String token(JsonObject user, JsonObject sku) {
        return text(user, "userName") + "." + number(sku, "articleId");
    }

    /** The purchase data of a bought in-app item, in the v3 billing form. */
    private static String purchase(JsonObject user, JsonObject sku) {
        JsonObject p = new JsonObject();
        p.addProperty("orderId", token(user, sku));
        p.addProperty("packageName", text(sku, "packageName"));
        p.addProperty("productId", text(sku, "sku"));
        p.addProperty("purchaseState", 0);
        if (sku.has("period"))
            p.addProperty("autoRenewing", !user.has("cancelled" + number(sku, "articleId")));
        p.add("developerPayload", user.get("payload" + number(sku, "articleId")));
        p.addProperty("purchaseToken", token(user, sku));
        return p.toString();
    }

    /** SHA1withRSA over the text with this server's key, Base64: what a seller app checks purchase data with. */
    private static String signed(String text) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject sku(String packageName, String sku) {
        for (JsonElement e : data.getAsJsonArray("skus"))
            if (e.getAsJsonObject().get("packageName").getAsString().equals(packageName)
                    && e.getAsJsonObject().get("sku").getAsString().equals(sku))
                return e.getAsJsonObject().deepCopy();
        return null;
    }

    private static boolean owns(JsonObject user, long articleId) {
        return user != null && user.has("purchases") && user.getAsJsonArray("purchases").contains(new com.google.gson.JsonPrimitive(articleId));
    }

    /** What a paid factor gives: the item, or a credit package's credit in its wallet. */
    private static void grant(JsonObject user, long articleId) {
        JsonObject article = article(articleId);
        if (article.has("wallet")) {
            for (JsonElement w : user.getAsJsonArray("wallets"))
                if (number(w.getAsJsonObject(), "typeId") == number(article.getAsJsonObject("wallet"), "typeId"))
                    w.getAsJsonObject().addProperty("credit", number(w.getAsJsonObject(), "credit") + number(article.getAsJsonObject("wallet"), "credit"));
            return;
        }
        if (!user.has("purchases"))
            user.add("purchases", new JsonArray());
        user.getAsJsonArray("purchases").add(articleId);
        if (article.has("period"))
            user.addProperty("expire" + articleId, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
    }

    /**
     * Checks the one-time code, then lists the phone's user names (no name given), asks for a new
     * name (169, none yet) or signs in or registers the given name with a new ticket.
     */
    private static JsonObject sign(JsonObject out, JsonObject request) {
        String phone = text(request, "cellPhoneNo"), name = text(request, "userName");
        String code = phone == null ? null : codes.get(phone);
        if (code == null || !code.equals(text(request, "password")))
            return error(out, 400, "The one-time code is wrong");
        JsonArray names = new JsonArray();
        JsonObject account = null;
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (phone.equals(text(a, "cellPhoneNo")))
                names.add(a.get("userName"));
            if (a.get("userName").getAsString().equals(name))
                account = a;
        }
        if (name == null) {
            if (names.isEmpty())
                return error(out, 169, "Choose a user name");
            out.add("userNames", names);
            return out;
        }
        if (account != null && !phone.equals(text(account, "cellPhoneNo")))
            return error(out, 400, "This user name is taken");
        if (account == null) {
            account = new JsonObject();
            account.addProperty("profileId", data.getAsJsonArray("accounts").size() + 1);
            account.addProperty("userName", name);
            account.addProperty("cellPhoneNo", phone);
            if (text(request, "email") != null)
                account.addProperty("email", text(request, "email"));
            data.getAsJsonArray("accounts").add(account);
        }
        codes.remove(phone);
        String ticket = UUID.randomUUID().toString();
        tickets.put(ticket, account);
        account.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
        out.addProperty("ticket", ticket);
        return out;
    }

    /** Items of a category (0: any) and content type (null: any), one page of them. */
    private static JsonArray items(long catId, String type, int from, int count) {
        JsonArray page = new JsonArray();
        int index = 0;
        for (JsonElement e : data.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            if ((catId == 0 || catId == number(item, "catId"))
                    && (type == null || type.equalsIgnoreCase(text(item, "contentType")))
                    && index++ >= from && page.size() < count)
                page.add(item);
        }
        return page;
    }

    /** A list request's page size; 20 when it gives none. */
    private static int pageSize(JsonObject request) {
        return number(request, "pageSize") > 0 ? (int) number(request, "pageSize") : 20;
    }

    /**
     * One page of items kept by the list filters: payment f free, p paid; nationality i or f (the
     * item's facts); d or none keeps all. Sorted by sort: n newest, r rating, a or f downloads.
     */
    private static JsonArray filter(JsonArray items, JsonObject request, int from, int count) {
        String payment = text(request, "payment"), nationality = text(request, "nationality"), sort = text(request, "sort");
        java.util.List<JsonObject> kept = new java.util.ArrayList<>();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject(), facts = facts(item);
            if (("f".equals(payment) && number(item, "cost") > 0) || ("p".equals(payment) && number(item, "cost") == 0)
                    || (("i".equals(nationality) || "f".equals(nationality)) && !nationality.equals(text(facts, "nationality"))))
                continue;
            kept.add(item);
        }
        java.util.Comparator<JsonObject> order = "n".equals(sort) ? java.util.Comparator.comparingLong(i -> -number(i, "uuid"))
                : "r".equals(sort) ? java.util.Comparator.comparingDouble(i -> -i.get("frate").getAsDouble())
                : "a".equals(sort) || "f".equals(sort) ? java.util.Comparator.comparingLong(i -> -number(facts(i), "downloads")) : null;
        if (order != null)
            kept.sort(order);
        JsonArray page = new JsonArray();
        for (int i = from; i < kept.size() && i < from + count; i++)
            page.add(kept.get(i));
        return page;
    }

    private static JsonObject find(String array, String key, long value) {
        for (JsonElement e : data.getAsJsonArray(array))
            if (number(e.getAsJsonObject(), key) == value)
                return e.getAsJsonObject();
        return null;
    }

    private static JsonObject facts(JsonObject item) {
        JsonElement facts = data.getAsJsonObject("itemFacts").get(String.valueOf(number(item, "uuid")));
        return facts == null ? new JsonObject() : facts.getAsJsonObject();
    }

    /** A category with its sub-categories (those naming it as parentId), as the server sends it. */
    private static JsonObject withSubs(JsonObject category) {
        JsonObject out = category.deepCopy();
        JsonArray subs = new JsonArray();
        for (JsonElement c : data.getAsJsonArray("categories"))
            if (number(c.getAsJsonObject(), "parentId") == number(category, "id"))
                subs.add(c);
        out.add("subs", subs);
        return out;
    }

    // Push registrations by id
    public static final Map<String, JsonObject> registrations = new ConcurrentHashMap<>();

    /** The stored comments, reviews, messages to publishers or wikis, by the path's family. */
    /**
     * The parts of a content page, from the data: its authors (the author pages named by its author),
     * related items (its category's; on an author page, the author's works), the posts by its author, its
     * newest comments, and whether the user may edit its wiki (signed in).
     */
    private static void contentParts(JsonObject out, JsonObject item, String ticket) {
        String type = text(item, "contentType"), by = "AUTHOR".equals(type) ? text(item, "title") : text(item, "author");
        JsonArray authors = new JsonArray(), related = new JsonArray(), posts = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("items")) {
            JsonObject other = e.getAsJsonObject();
            String otherType = text(other, "contentType");
            if (number(other, "uuid") == number(item, "uuid"))
                continue;
            if ("AUTHOR".equals(otherType) && text(other, "title").equals(text(item, "author"))) {
                JsonObject author = new JsonObject();
                author.add("uuid", other.get("uuid"));
                author.add("name", other.get("title"));
                authors.add(author);
            } else if ("POST".equals(otherType) && by != null && by.equals(text(other, "author")))
                posts.add(other);
            else if (!"POST".equals(otherType) && !"AUTHOR".equals(otherType) && (number(other, "catId") == number(item, "catId")
                    || "AUTHOR".equals(type) && by.equals(text(other, "author"))))
                related.add(other);
        }
        out.add("authors", authors);
        if (!item.has("related"))
            out.add("related", related);
        out.add("posts", posts);
        JsonObject newest = new JsonObject();
        newest.add("uuid", item.get("uuid"));
        newest.addProperty("pageSize", 3);
        out.add("commentList", answer("ws/comment/list", newest, ticket));
        out.addProperty("wikiAble", user(ticket) != null);
    }

    private static JsonArray comments(String path) {
        String key = path.startsWith("ws/review") ? "reviews" : path.startsWith("ws/pcomment") ? "publisherMessages"
                : path.startsWith("ws/wiki") ? "wikis" : "comments";
        if (!data.has(key))
            data.add(key, new JsonArray());
        return data.getAsJsonArray(key);
    }

    // TV
    private static JsonObject item(long uuid) {
        for (JsonElement e : data.getAsJsonArray("items"))
            if (number(e.getAsJsonObject(), "uuid") == uuid)
                return e.getAsJsonObject().deepCopy();
        return null;
    }

    /** Whether the ticket's account has bought a subscription of the type. */
    private static boolean subscribed(String ticket, String type) {
        for (JsonElement e : data.getAsJsonArray("subscriptions"))
            if (type.equals(text(e.getAsJsonObject(), "type")) && owns(user(ticket), number(e.getAsJsonObject(), "articleId")))
                return true;
        return false;
    }

    /** An account without its phone number, or null. */
    private static JsonObject account(long profileId) {
        for (JsonElement e : data.getAsJsonArray("accounts"))
            if (number(e.getAsJsonObject(), "profileId") == profileId) {
                JsonObject a = e.getAsJsonObject().deepCopy();
                a.remove("cellPhoneNo");
                return a;
            }
        return null;
    }

    /** The follows whose given side (flwrProfileId or flngProfileId) is the profile. */
    private static JsonArray follows(String side, long profileId) {
        JsonArray follows = new JsonArray();
        for (JsonElement f : data.getAsJsonArray("follows"))
            if (number(f.getAsJsonObject(), side) == profileId)
                follows.add(f);
        return follows;
    }

    private static JsonArray publicAccounts() {
        JsonArray accounts = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            a.remove("cellPhoneNo");
            accounts.add(a);
        }
        return accounts;
    }

    private static JsonObject error(JsonObject out, int code, String detail) {
        out.addProperty("errorCode", code);
        out.addProperty("errorDetail", detail);
        return out;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? null : e.getAsString();
    }

    /** The summary of a content's reviews: how many reviewed, each mark's mean, and the template to write one. */
    private static JsonObject reviewSummary(JsonArray all, long uuid) {
        JsonObject summary = new JsonObject();
        int count = 0;
        double[] marks = new double[6];
        for (JsonElement e : all)
            if (number(e.getAsJsonObject(), "uuid") == uuid) {
                count++;
                for (int m = 0; m < 6; m++)
                    marks[m] += number(e.getAsJsonObject(), "mark" + (m + 1));
            }
        for (int m = 0; count > 0 && m < 6; m++)
            summary.addProperty("mark" + (m + 1), marks[m] / count);
        summary.addProperty("rateCount", count);
        summary.add("template", data.get("reviewTemplate"));
        return summary;
    }

    private static long number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    /** Package changes reported by devices (ws/content/change), for tests. */
    public static synchronized JsonArray packageChanges() {
        return data.has("packageChanges") ? data.getAsJsonArray("packageChanges").deepCopy() : new JsonArray();
    }

    /** Stored watch-time reports (ws/usage/submit), for tests. */
    public static synchronized JsonArray usages() {
        return data.getAsJsonArray("usages").deepCopy();
    }

    // The DASH manifest of streams (segments are not served: the host decodes no video)
    static final String MPD = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT20S\""
            + " minBufferTime=\"PT2S\"><Period><AdaptationSet mimeType=\"video/mp4\" codecs=\"avc1.4d401f\">"
            + "<SegmentTemplate timescale=\"1000\" duration=\"20000\" initialization=\"$RepresentationID$/i.mp4\" media=\"$RepresentationID$/$Number$.m4s\"/>"
            + "<Representation id=\"360\" width=\"640\" height=\"360\" bandwidth=\"400000\"/>"
            + "<Representation id=\"1080\" width=\"1920\" height=\"1080\" bandwidth=\"4000000\"/>"
            + "<Representation id=\"720\" width=\"1280\" height=\"720\" bandwidth=\"1500000\"/>"
            + "</AdaptationSet></Period></MPD>";

    /** A 6 s WAV of 8 kHz 16-bit mono silence. */
    public static byte[] wav() {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 96000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 96000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(96000);
        return b.array();
    }

    private static byte[] png(int seed) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x404040 | (seed & 0xbfbfbf)));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
