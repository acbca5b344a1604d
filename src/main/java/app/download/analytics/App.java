package app.download.analytics;

/** Holds the analytic tags that JHubApp reads from apk/params.properties. */
public class App {

    public static String tag, tag2, tag3;

    public static void setAnalyticTags(String analyticTag, String analyticTag2, String analyticTag3) {
        tag = analyticTag;
        tag2 = analyticTag2;
        tag3 = analyticTag3;
    }
}
