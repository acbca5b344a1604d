package app.download.http;

/** A JSON request body; the prefix, when not null, is sent ahead of it. */
public class JsonBody {

    private final String prefix;
    private final String body;

    public JsonBody(String prefix, String body) {
        this.prefix = prefix;
        this.body = body;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getBody() {
        return body;
    }

    public String getJson() {
        return body;
    }
}
