/*
 * A radio button that carries an integer ident, read from a layout attribute named "ident" or set
 * in code, which callers can use to tell buttons apart.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

public class EqualizerRadioButton extends AppCompatRadioButton {

    private int ident;

    public EqualizerRadioButton(Context context) {
        super(context);
    }

    public EqualizerRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readIdent(attrs);
    }

    public EqualizerRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readIdent(attrs);
    }

    /**
     * Attributes are scanned by local name, so "ident" matches in any namespace. A value that is
     * not a plain integer makes parseInt throw NumberFormatException, and when the attribute is
     * missing ident stays 0.
     */
    private void readIdent(AttributeSet attrs) {
        int count = attrs.getAttributeCount();
        for (int i = 0; i < count; i++)
            if ("ident".equals(attrs.getAttributeName(i)))
                setIdent(Integer.parseInt(attrs.getAttributeValue(i)));
    }

    public int getIdent() {
        return ident;
    }

    public void setIdent(int ident) {
        this.ident = ident;
    }

}
