package stubs.server;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
                .putString("PREFS_PUBLIC_KEY", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()))
                .commit();
        ClassLoader loader = StubServer.class.getClassLoader();
        Class<?> urls = Class.forName("net.melsafen.jhub.jstore.service.ServerUrls", true, loader);
        urls.getMethod("loadHttpsHost").invoke(null);
        urls.getMethod("loadResourceHost").invoke(null);
        Class.forName("net.melsafen.jhub.service.JSonService", true, loader).getMethod("loadPublicKey").invoke(null);
    }

    private static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            byte[] in = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("ws/resource/")) {
                send(exchange, 200, "image/png", png(path.hashCode()));
                return;
            }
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
                if (!out.has("type"))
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
                int size = number(request, "pageSize") > 0 ? (int) number(request, "pageSize") : 20;
                out.add("items", items(number(request, "catId"), text(request, "type"),
                        (int) number(request, "pageNumber") * size, size));
                return out;
            }
            case "ws/subscription/active":
                // No subscription is ever paid here.
                out.add("contents", new JsonArray());
                return out;
            case "ws/ads/fetch/rtb":
                out.add("bids", new JsonArray());
                return out;
            case "ws/campaign/list":
                out.add("campaigns", data.getAsJsonArray("campaigns"));
                return out;
            // issue 8: content pages, comments, reviews, wiki, favourites
            case "ws/content/fetch": {
                JsonObject item = item(number(request, "uuid"));
                if (item == null)
                    return error(out, 404, "No such content");
                item.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                out.addProperty("paid", paid(ticket, number(item, "uuid")));
                // 2 compatible, 0 not: the device's API level against the content's lowest.
                out.addProperty("compatibilityLevel", number(request, "apiLevel") >= number(item, "sdkVersion") ? 2 : 0);
                return out;
            }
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
                    if (number(e.getAsJsonObject(), "userPid") == number(request, "flwgProfileId"))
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
                int size = number(request, "pageSize") > 0 ? (int) number(request, "pageSize") : 20, index = 0;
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
                if (path.startsWith("ws/review")) {
                    // The summary: how many reviewed, each mark's mean, and the template to write one.
                    JsonObject summary = new JsonObject();
                    int count = 0;
                    double[] marks = new double[6];
                    for (JsonElement e : all)
                        if (number(e.getAsJsonObject(), "uuid") == number(request, "uuid")) {
                            count++;
                            for (int m = 0; m < 6; m++)
                                marks[m] += number(e.getAsJsonObject(), "mark" + (m + 1));
                        }
                    for (int m = 0; count > 0 && m < 6; m++)
                        summary.addProperty("mark" + (m + 1), marks[m] / count);
                    summary.addProperty("rateCount", count);
                    summary.add("template", data.get("reviewTemplate"));
                    out.add("summary", summary);
                }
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
            default:
                if (path.startsWith("ws/category/")) {
                    JsonArray categories = new JsonArray();
                    for (JsonElement c : data.getAsJsonArray("categories"))
                        if (c.getAsJsonObject().get("type").getAsString().equalsIgnoreCase(path.substring(12)))
                            categories.add(c);
                    out.add("categories", categories);
                    return out;
                }
                return null;
        }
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

    /** Whether the ticket's account bought this content (the data's purchases: uuid, profileId). */
    private static boolean paid(String ticket, long uuid) {
        JsonObject account = ticket == null ? null : tickets.get(ticket);
        if (account != null && data.has("purchases"))
            for (JsonElement e : data.getAsJsonArray("purchases"))
                if (number(e.getAsJsonObject(), "uuid") == uuid && number(e.getAsJsonObject(), "profileId") == number(account, "profileId"))
                    return true;
        return false;
    }

    /** The stored comments, reviews, messages to publishers or wikis, by the path's family. */
    private static JsonArray comments(String path) {
        String key = path.startsWith("ws/review") ? "reviews" : path.startsWith("ws/pcomment") ? "publisherMessages"
                : path.startsWith("ws/wiki") ? "wikis" : "comments";
        if (!data.has(key))
            data.add(key, new JsonArray());
        return data.getAsJsonArray(key);
    }

    /** A copy of the item with this uuid, or null. */
    private static JsonObject item(long uuid) {
        for (JsonElement e : data.getAsJsonArray("items"))
            if (number(e.getAsJsonObject(), "uuid") == uuid)
                return e.getAsJsonObject().deepCopy();
        return null;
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

    private static long number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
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
