/*
 * Floating action button with an active flag: while it is inactive, revealButton does nothing, and
 * setActive shows or hides the button at once. Both hide and show pass the stored visibility
 * listener, which by default leaves the button INVISIBLE once it is hidden.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class SVFloatingActionButton extends FloatingActionButton {

    private FloatingActionButton.OnVisibilityChangedListener visibilityListener;
    private boolean active;

    public SVFloatingActionButton(Context context) {
        super(context);
        initListener();
    }

    public SVFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListener();
    }

    public SVFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initListener();
    }

    private void initListener() {
        // Starts active, so revealButton works before any setActive call.
        active = true;
        setVisibilityChangedListener(new FloatingActionButton.OnVisibilityChangedListener() {
            @Override
            public void onHidden(FloatingActionButton floatingActionButton) {
                super.onHidden(floatingActionButton);
                // INVISIBLE keeps the button's space in the layout.
                floatingActionButton.setVisibility(INVISIBLE);
            }
        });

    }

    public void concealButton() {
        hide(visibilityListener);
    }

    public void revealButton() {
        if (active)
            show(visibilityListener);
    }

    public void setActive(boolean active) {
        this.active = active;

        if (active)
            revealButton();
        else
            concealButton();
    }

    /**
     * Replaces the default listener, including its INVISIBLE step, for later hide and show calls.
     */
    public void setVisibilityChangedListener(FloatingActionButton.OnVisibilityChangedListener listener) {
        visibilityListener = listener;
    }

    /** Drops the unread badge's scaling, for the plain arrow. */
    public void reset() {
        setScaleType(ScaleType.CENTER);
    }
}
