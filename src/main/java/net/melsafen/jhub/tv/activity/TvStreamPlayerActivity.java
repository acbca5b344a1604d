/*
 * Runs the shared stream player, changing only its screen layout to tv_play_stream.
 */
package net.melsafen.jhub.tv.activity;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.player.StreamPlayerActivity;

public class TvStreamPlayerActivity extends StreamPlayerActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.tv_play_stream;
    }

}
