/*
 * Wraps Spinner's two-method selection callback so callers only supply the chosen position.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that reports the selected position to one ItemSelectedListener.
 */
public class JCustomSpinner extends AppCompatSpinner {

    public interface ItemSelectedListener {
        void onItemSelected(int position);
    }

    public JCustomSpinner(Context context) {
        super(context);
    }

    public JCustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier selection listener. Spinner also reports its first selection after
     * layout, so the listener may fire without a user tap.
     */
    public void setItemSelectedChangeListener(final ItemSelectedListener listener) {
        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(position);
            }

            // Left empty, so clearing the selection tells the listener nothing.
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
