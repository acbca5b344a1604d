/*
 * Adds a parallax and fade effect to the horizontal ad list while its first item is visible. The
 * effect is driven by how far that item's right edge is past the screen width.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AdsScrollViewHolder extends AdsListViewHolder {

    public AdsScrollViewHolder(View itemView) {
        super(itemView);


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //find first view
                int firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // The effect only updates while position 0 is the first visible item. Once it
                // scrolls out, the views keep their last translation and alpha.
                if (firstVisiblePosition == 0) {
                    View view = recyclerView.getLayoutManager().findViewByPosition(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
                    // This is the distance from the right edge of the screen to the first item's
                    // right edge. It is positive while the item still extends past the screen.
                    float right = view.getRight() - context.getResources().getDisplayMetrics().widthPixels;

                    // The background moves at one fifth of the scroll. For example, right = 300
                    // moves the parallax view by 60px.
                    parallaxView.setTranslationX((int) right * 0.2f);


                    if (right >= 0) {
                        float viewWidth = view.getWidth();

                        updateFade(right, viewWidth);
                    }
                }
            }
        });
    }

    /**
     * Alpha drops linearly with the remaining overhang and never goes below 0.25 while |right| is
     * at most viewWidth. For example, right = 300 and width = 600 give v = 0.375 and alpha 0.625;
     * right = 0 gives full opacity.
     */
    protected void updateFade(float right, float viewWidth) {
        float v = (Math.abs(right) / viewWidth) * 0.75f;
        fadeView.setAlpha(1 - v);
    }
}
