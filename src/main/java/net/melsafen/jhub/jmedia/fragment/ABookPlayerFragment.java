/*
 * Audiobook variant of the player screen: it is built with the shared position arguments and
 * claims a playback state only when that state's artist field equals "ABOOK". A null state is
 * never claimed.
 */
package net.melsafen.jhub.jmedia.fragment;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.jstore.fragment.BaseFragment;

@ScreenName(value = "AudioBookPlayer")
public class ABookPlayerFragment extends PlayerFragment {

    public static ABookPlayerFragment newInstance(int pos) {
        ABookPlayerFragment f = new ABookPlayerFragment();
        f.setArguments(BaseFragment.createPositionArgs(pos));
        return f;
    }

    @Override
    public boolean isMusic(PlaybackState state) {
        if (state != null)
            return state.getArtist().equals("ABOOK");
        return false;
    }
}
