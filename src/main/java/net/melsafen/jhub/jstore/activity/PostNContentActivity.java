/*
 * Content screen for post items built on BaseContentActivity. The constructor fixes two id lists,
 * getItemCount sizes from one of them, and the intent supplies the content whose title fills the
 * title view. The favourite and propose buttons are hidden, and the view-holder, click, setup and
 * loading hooks do nothing.
 */
package net.melsafen.jhub.jstore.activity;

import android.os.Bundle;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.ViewUtils;

public class PostNContentActivity extends BaseContentActivity {

    private List<Integer> allIds;
    private List<Integer> defaultIds;

    @Override
    protected int getItemCount() {
        // Uses allIds when Constants.TWO equals 1 and defaultIds otherwise; both hold the same six
        // ids, so the count is 6 either way.
        return (Constants.TWO == 1 ? allIds : defaultIds).size();
    }

    @Override
    protected List<Integer> getDefaultIds() {
        return defaultIds;
    }

    @Override
    protected List<Integer> getAllIds() {
        return allIds;
    }

    public PostNContentActivity() {
        super();
        LoggerFactory.getInstance().getLogger("PostNContentActivity");

        // Arrays.asList gives fixed-size lists, so adding or removing ids throws
        // UnsupportedOperationException.
        allIds = Arrays.asList(9017, 9018, 9016, 9013, 9014, 9019);
        defaultIds = Arrays.asList(9017, 9018, 9016, 9013, 9014, 9019);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.btnToggleFav).setVisibility(View.GONE);
        findViewById(R.id.btnPropose).setVisibility(View.GONE);
    }

    @Override
    protected void bindViewHolder(ContentViewHolder viewHolder) {
    }

    @Override
    protected void onItemClick(ContentViewHolder viewHolder) {
    }

    @Override
    protected boolean initContentFromIntent() {
        currentContent = ViewUtils.getContentFromIntent(getIntent());
        if (currentContent != null && currentContent.getTitle() != null) {
            titleView.setText(currentContent.getTitle());
            titleView.setVisibility(View.VISIBLE);
        }
        // Returns false even when content and a title were found.
        return false;
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected void onLoadingChanged(boolean loading) {

    }
}
