package net.melsafen.jhub.host;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What a user sees of a screen and where a user's tap lands. */
public final class Screen {

    private Screen() {
    }

    /** The texts of the views a user sees (shown and on screen), one a line. */
    public static String seen(View view) {
        StringBuilder out = new StringBuilder();
        seen(view, out);
        return out.toString();
    }

    static void seen(View view, StringBuilder out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                seen(((ViewGroup) view).getChildAt(i), out);
    }

    /** The shown text view (with a size) whose text starts with text, or null. */
    public static View shown(View view, String text) {
        if (sized(view) && view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The views of a type that are shown with a size, in drawing order. */
    public static <T extends View> List<T> shownOf(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (sized(view) && type.isInstance(view))
            out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(shownOf(((ViewGroup) view).getChildAt(i), type));
        return out;
    }

    public static boolean sized(View view) {
        return view != null && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
    }

    /** Draws the screen (scrolls and slides move on as it is drawn). */
    public static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static boolean drawn(Activity activity) {
        return draw(activity) != null;
    }

    /** A user's tap: only on a view that is shown and has a size. */
    public static void tap(View view) {
        assertTrue(view + " is not shown with a size", sized(view));
        view.performClick();
    }

    /** A user's tap on a shown view: it reaches the nearest view around it that takes clicks. */
    public static void tapOn(View shown) {
        View target = shown;
        while (target != null && !target.isClickable())
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        assertTrue(shown + " is in no view that takes a tap", target != null);
        tap(target);
    }

    /** A tap on the list's row that holds the view. */
    public static void pick(AdapterView<?> list, View inRow) {
        int position = list.getPositionForView(inRow);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(sized(row));
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }
}
