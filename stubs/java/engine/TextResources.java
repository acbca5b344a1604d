// Stand-in for the EPUB engine's text resources (engine.*): yields empty texts.
package engine;

public class TextResources {
    public static String getString(int id) {
        return "";
    }
}
