/*
 * Lists locally stored audiobooks by reusing the album-list screen with the content type "ABOOK".
 * That one value moves the sort preference, the content query and the long-press options to
 * audiobooks. A deleted book is cleared from playlists, media storage and player metadata. The
 * placeholder tile opens the audiobook shop instead of the music shop.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.AudioBookIntroShopActivity;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.PlaylistService;
import net.melsafen.jhub.util.ViewUtils;

@ScreenName(value = "AudioBookList")
public class AudioBookListFragment extends AlbumListFragment {

    public static AudioBookListFragment newInstance(int pos) {
        AudioBookListFragment f = new AudioBookListFragment();
        f.setArguments(BaseFragment.createPositionArgs(pos));
        return f;
    }

    @Override
    protected String getContentType() {
        return "ABOOK";
    }

    @Override
    protected void setupViews() {
        // The parent call sets the album-list title and loads the list; the title is then
        // overwritten, so this order keeps the audiobook title.
        super.setupViews();

        ((TextView) getView().findViewById(R.id.textTitle)).setText(R.string.audio_book_list_title);
    }

    @Override
    protected void deleteContent(Content content) {
        PlaylistService.getInstance().removeContent(content);
        MediaService.getInstance().deleteMusicContent(content);
        AppService.getInstance().removePlayerMeta(content.getUuid());

    }

    @Override
    protected void onShopClick(View v) {
        // The content type goes along as the theme extra, as in the music list.
        Intent intent = new Intent(getActivity(), AudioBookIntroShopActivity.class);
        intent.putExtra("PARAM_THEME", getContentType());
        ViewUtils.startWithTransition(getActivity(), intent, v);
    }

}
