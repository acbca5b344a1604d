/*
 * Adds fade-in expand and plain collapse on top of ExpandableListView, using a layout animation
 * set just before each call.
 */
package net.melsafen.jhub.views.animatedExpandableList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;
import android.widget.ExpandableListView;

/**
 * Expandable list whose groups open and close with their children fading in.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean expandGroupWithAnimation(int groupPos) {
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(200);
        // The layout animation runs on the next layout of the children. A delay of 0 fades them
        // all in together over 200 ms.
        setLayoutAnimation(new LayoutAnimationController(fade, 0f));
        return expandGroup(groupPos, true);
    }

    public boolean collapseGroupWithAnimation(int groupPos) {
        // Clears the fade set by an earlier expand, so collapsing happens without animation.
        setLayoutAnimation(null);
        return collapseGroup(groupPos);
    }
}
