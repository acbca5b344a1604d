package lib.common.text;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

/** HTML (with its links) turned into styled text; flags are Html.FROM_HTML_* flags. */
public class HtmlLinkText {

    public static Spanned fromHtml(Context context, String html, int flags) {
        return Html.fromHtml(html, flags);
    }
}
