package net.melsafen.jhub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/** A Spinner that reports each selection, by position, to one listener. */
public class JCustomSpinner extends Spinner {

    public interface ItemSelectedListener {
        void onItemSelected(int position);
    }

    public JCustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemSelectedChangeListener(final ItemSelectedListener listener) {
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
