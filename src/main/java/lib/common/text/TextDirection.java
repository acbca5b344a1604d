package lib.common.text;

/** The direction of a text by its first letter with a strong direction: "rtl" or "ltr". */
public class TextDirection {

    public static String getDirection(String text) {
        for (int i = 0; text != null && i < text.length(); i++) {
            byte d = Character.getDirectionality(text.charAt(i));
            if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) return "rtl";
            if (d == Character.DIRECTIONALITY_LEFT_TO_RIGHT) return "ltr";
        }
        return "ltr";
    }
}
