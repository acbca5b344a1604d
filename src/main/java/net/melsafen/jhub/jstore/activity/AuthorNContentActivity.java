/*
 * Author page that hides the header price, buy and sample controls, clears the info text, and
 * ignores the sample and no-op hooks of BaseContentActivity.
 */
package net.melsafen.jhub.jstore.activity;

import android.view.View;
import app.download.logging.LoggerFactory;

public class AuthorNContentActivity extends BaseContentActivity {

    public AuthorNContentActivity() {
        LoggerFactory.getInstance().getLogger("AuthorNContentActivity");
    }

    @Override
    protected void resetTitle(ContentViewHolder contentViewHolder) {
        contentViewHolder.infoText.setText("");
        contentViewHolder.infoText.setVisibility(View.GONE);
    }

    @Override
    protected void hideButtons(ContentViewHolder haderView) {
        haderView.priceLabel.setVisibility(View.INVISIBLE);
        haderView.buyButton.setVisibility(View.GONE);
        haderView.sampleButton.setVisibility(View.GONE);
    }

    @Override
    protected void onSampleChanged(boolean state) {
    }

    @Override
    protected void onNothing() {
    }
}
