/*
 * Bottom navigation bar that restyles its items after every layout pass. It tries to switch off
 * shifting mode through reflection on the menu view's "mShiftingMode" field. It then gives both
 * labels of each item the bold sans typeface from JHubApp.me, a single line, 10dp text and no
 * all-caps. The casts rely on the menu view being child 0 and each item holding a BaselineLayout
 * with two TextViews at child 1. Any other structure throws from onLayout.
 */
package net.melsafen.jhub.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.internal.BaselineLayout;

import java.lang.reflect.Field;

import net.melsafen.jhub.JHubApp;

public class CustomBottomNavigationView extends BottomNavigationView {
    public CustomBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        ViewGroup menuView = (ViewGroup) getChildAt(0);
        try {
            // If the field is missing or not accessible, the exception is ignored and only the
            // label styling below takes effect.
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
        } catch (Exception e) {
        }
        int count = menuView.getChildCount();
        for (int i = 0; i < count; i++) {
            BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
            // Marks every item checked on each layout pass before its labels are styled.
            item.setChecked(true);
            BaselineLayout v = (BaselineLayout) item.getChildAt(1);

            TextView firstTextView = (TextView) v.getChildAt(0);
            firstTextView.setTypeface(JHubApp.me.getSansTypeface(), Typeface.BOLD);
            firstTextView.setSingleLine();
            firstTextView.setMaxLines(1);
            // Both labels get the same size, so switching between them does not change the text
            // size.
            firstTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                firstTextView.setAllCaps(false);

            TextView secondTextView = (TextView) v.getChildAt(1);
            secondTextView.setTypeface(JHubApp.me.getSansTypeface(), Typeface.BOLD);
            secondTextView.setSingleLine();
            secondTextView.setMaxLines(1);
            secondTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                secondTextView.setAllCaps(false);
        }
    }
}
