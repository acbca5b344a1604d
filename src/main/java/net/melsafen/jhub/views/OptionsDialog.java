/*
 * Wraps an AlertDialog.Builder that is set up once, in one of two modes. In single-choice mode the
 * dialog closes as soon as an item is tapped and reports its position and key. In multi-choice
 * mode a boolean array follows each tick, and OK reports all ticked positions and keys. Every
 * constructor ends in one of the two main constructors, where the selected keys are turned into
 * checked rows. show() then builds and shows the dialog.
 */
package net.melsafen.jhub.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of options. With one listener kind the user picks one option (the dialog closes and
 * reports its position and key); with the multi-select listener the user ticks several and confirms.
 * Keys default to the option texts; selected keys (or positions) are shown checked.
 */
public class OptionsDialog {

    /**
     * Called once per tap in single-choice mode, with the key at the tapped position.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int position, String key);
    }

    /**
     * Called only on OK. Both lists are in ascending position order and may be empty.
     */
    public interface OnMultiSelectListener {
        void onMultiSelected(List<Integer> positions, List<String> keys);
    }

    private final AlertDialog.Builder builder;

    /**
     * The texts double as keys, and nothing is checked at first.
     */
    public OptionsDialog(Context context, String title, List<String> items, OnItemSelectedListener listener) {
        this(context, title, items, items, new ArrayList<String>(), listener);
    }

    public OptionsDialog(Context context, String title, List<String> items, List<String> keys,
                         OnItemSelectedListener listener) {
        this(context, title, items, keys, new ArrayList<String>(), listener);
    }

    public OptionsDialog(Context context, String title, List<String> items, List<Integer> selectedPositions,
                         boolean dismissOnSelect, OnItemSelectedListener listener) {
        // Only the first selected position counts. It is turned into a one-element key list taken
        // from items. Example: items [a, b, c] with positions [1] gives selected key b, so row 1
        // is checked. An empty list, -1 or 3 gives no checked row.
        this(context, title, items, items, selectedPositions.isEmpty() || selectedPositions.get(0) < 0
                || selectedPositions.get(0) >= items.size()
                ? new ArrayList<String>() : items.subList(selectedPositions.get(0), selectedPositions.get(0) + 1), listener);
    }

    public OptionsDialog(Context context, String title, List<String> items, final List<String> keys,
                         List<String> selectedKeys, final OnItemSelectedListener listener) {
        // -1 tells the builder that no row is checked. If several keys match, the loop keeps the
        // last one, so with keys [x, y, x] and x selected, row 2 is checked.
        int checked = -1;
        for (int i = 0; i < keys.size(); i++)
            if (selectedKeys.contains(keys.get(i)))
                checked = i;
        builder = new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(
                items.toArray(new CharSequence[0]), checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes before the listener runs, so the listener may show
                        // another dialog at once.
                        dialog.dismiss();
                        listener.onItemSelected(which, keys.get(which));
                    }
                });
    }

    public OptionsDialog(Context context, String title, List<String> items, List<String> keys,
                         List<String> selectedKeys, OnMultiSelectListener listener) {
        this(context, title, null, items, keys, selectedKeys, listener);
    }

    public OptionsDialog(Context context, String title, String message, List<String> items, final List<String> keys,
                         List<String> selectedKeys, final OnMultiSelectListener listener) {
        // keys must be as long as items, since the array is sized by keys and the builder reads it
        // per item. The array is shared by the tick handler and the OK handler, which is why it is
        // final.
        final boolean[] checked = new boolean[keys.size()];
        for (int i = 0; i < checked.length; i++)
            checked[i] = selectedKeys.contains(keys.get(i));
        builder = new AlertDialog.Builder(context).setTitle(title)
                .setMultiChoiceItems(items.toArray(new CharSequence[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Only records the tick. Nothing is reported until OK, and Cancel drops
                        // the choices.
                        checked[which] = isChecked;
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Integer> positions = new ArrayList<>();
                        List<String> selected = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++)
                            if (checked[i]) {
                                positions.add(i);
                                selected.add(keys.get(i));
                            }
                        listener.onMultiSelected(positions, selected);
                    }
                });
        // A dialog with a list shows no message, so the message stands as the title's subtitle.
        if (message != null && message.length() > 0)
            builder.setTitle(title == null ? message : title + "\n" + message);
    }

    /**
     * Each call builds and shows a new AlertDialog from the same builder, titles and listeners.
     */
    public void show() {
        builder.show();
    }
}
