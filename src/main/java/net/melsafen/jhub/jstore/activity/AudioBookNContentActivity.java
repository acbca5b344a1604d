/*
 * Adapts the music content page for audiobooks by overriding its hooks. It syncs owned or free
 * audiobooks, opens the audiobook player, uses audiobook labels, and drives the header's sample
 * button from the playback state of a sample. Sample updates can come from any thread and are
 * posted to the UI thread.
 */
package net.melsafen.jhub.jstore.activity;

import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.util.ContentSyncer;
import net.melsafen.jhub.util.ViewUtils;
import app.download.logging.LoggerFactory;

public class AudioBookNContentActivity extends MusicNContentActivity {

    LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("AudioBookNContentActivity");

    @Override
    protected void requestAlbumDownload() {
        // Nothing is synced unless the content is owned or free.
        if (isOwned() || isFree()) {
            new ContentSyncer().syncAbook(content);
        }
    }

    @Override
    protected String getAlbumButtonText() {
        return getString(R.string.do_show_audiobook);
    }

    @Override
    protected void openPlayerActivity() {
        // Opens the audiobook intent for this content's uuid with the "PLAY" action string.
        startActivity(ViewUtils.createAudioBookIntent(AudioBookNContentActivity.this, 1,
                content.getUuid(), "net.melsafen.jhub.jmediahub.PLAY"));
    }

    @Override
    protected void updateSampleState(final Long trackId, final int state) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ContentViewHolder contentViewHolder = (ContentViewHolder) getRecyclerView()
                            .findViewHolderForItemId(getAdapter().getItemId(9001));

                    if (contentViewHolder != null) {
                        Button sampleButton = contentViewHolder.sampleButton;
                        View sampleStatus = contentViewHolder.sampleStatus;
                        switch (state) {
                            case 2:
                                sampleButton.setText(getString(R.string.stop_audiobook_sample));
                                sampleButton.setVisibility(View.VISIBLE);
                                sampleStatus.setVisibility(View.GONE);
                                break;
                            case 1:
                                sampleButton.setVisibility(View.GONE);
                                sampleStatus.setVisibility(View.VISIBLE);
                                break;
                            case 0:
                                sampleButton.setText(getString(R.string.do_show_audiobook_sample));
                                sampleButton.setVisibility(View.VISIBLE);
                                sampleStatus.setVisibility(View.GONE);
                                break;
                        }
                    }
                }
            });
        } catch (Exception e) {
            log.error("unable to notify track", e);
        }
    }

    @Override
    protected void hideButtons(final ContentViewHolder haderView) {
        super.hideButtons(haderView);
        // The sample button is offered only when the content is not already stored locally and has
        // at least one track.
        if (!AppService.getInstance().hasContent(content.getUuid(), contentType.getValue())
                && content.getTracks() != null && content.getTracks().size() > 0) {
            haderView.sampleButton.setVisibility(View.VISIBLE);

            haderView.sampleButton.setText(getString(R.string.do_show_audiobook_sample));
            haderView.sampleButton.setOnClickListener(previewClickListener);
            haderView.sampleButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.jab_more_btn_color));

            haderView.sampleButton.setBackgroundResource(R.drawable.global_bg_stroke_btn);

            haderView.sampleStatus.setVisibility(View.GONE);
        }

    }

    @Override
    protected String getPurchaseLabel() {
        return getString(R.string.buy_this_audiobook);
    }

}
