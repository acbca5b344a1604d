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

    /** The one-time code last sent to a phone (what its SMS would carry), or null. */
    public static String code(String phone) {
        return codes.get(phone);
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
            // issue 9: accounts, following, the wall, quests
            case "ws/account/signOut":
                tickets.remove(String.valueOf(ticket));
                return out;
            case "ws/account/query": {
                JsonObject me = tickets.get(String.valueOf(ticket));
                if (me == null)
                    return error(out, 401, "Sign in again");
                me.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                out.addProperty("userPoints", number(me, "xp"));
                out.addProperty("dericCredit", 0);
                out.addProperty("installmentDebit", 0);
                out.addProperty("changeable", !me.has("renamed"));
                if (!out.has("type"))
                    out.addProperty("type", "Real");
                return out;
            }
            case "ws/account/update": {
                JsonObject me = tickets.get(String.valueOf(ticket));
                if (me == null)
                    return error(out, 401, "Sign in again");
                for (String key : new String[] {"firstName", "lastName", "email", "birthDate", "sex", "education", "introduction"})
                    if (request.has(key))
                        me.add(key, request.get(key));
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
                out.addProperty("flwrCount", follows("flngProfileId", number(a, "profileId")).size());
                out.addProperty("flngCount", follows("flwrProfileId", number(a, "profileId")).size());
                for (JsonElement f : me == null || a == me ? new JsonArray() : follows("flwrProfileId", number(me, "profileId")))
                    if (number(f.getAsJsonObject(), "flngProfileId") == number(a, "profileId"))
                        out.add("followship", f);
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
                f.addProperty("state", "ACCEPTED");
                f.addProperty("requestDate", System.currentTimeMillis());
                data.getAsJsonArray("follows").add(f);
                return out;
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
            case "ws/account/list":
                out.add("accounts", publicAccounts());
                return out;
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
                out.add("sonQuests", data.getAsJsonArray("quests"));
                out.add("sonQuestUsers", mine);
                out.add("leaderBoard", board);
                return out;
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
