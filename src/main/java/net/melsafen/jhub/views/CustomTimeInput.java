/*
 * Extends TimeInput with one optional callback that fires after every setDate call, once the
 * parent has taken the new date.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Date;

import net.melsafen.ui.TimeInput;

public class CustomTimeInput extends TimeInput {

    private DateSetListener dateSetListener;

    public CustomTimeInput(Context context) {
        super(context);
    }

    public CustomTimeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTimeInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The listener runs after super.setDate, so it observes the updated date; with no listener,
     * this behaves exactly like the parent.
     */
    @Override
    public void setDate(Date date) {
        super.setDate(date);
        if (dateSetListener != null) {
            dateSetListener.onDateSet();
        }
    }

    public void setDateSetListener(DateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
    }

    public interface DateSetListener {
        void onDateSet();
    }
}
