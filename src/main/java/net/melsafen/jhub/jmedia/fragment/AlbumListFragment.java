/*
 * Lists the locally stored music albums by fixing the content type to "MUSIC" for the inherited
 * search, sort, selection and delete logic in BaseMediaListFragment. After the base setup it puts
 * in the album-list title. A deleted album is removed from playlists, media storage and saved
 * player metadata. Tapping the placeholder tile opens the music shop, with the content type passed
 * as its theme.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.MusicIntroShopActivity;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.PlaylistService;
import net.melsafen.jhub.util.ViewUtils;

@ScreenName(value = "AlbumList")
public class AlbumListFragment extends BaseMediaListFragment {

    public static AlbumListFragment newInstance(int pos) {
        AlbumListFragment f = new AlbumListFragment();
        f.setArguments(BaseFragment.createPositionArgs(pos));
        return f;
    }

    @Override
    protected String getContentType() {
        // This value scopes the saved sort preference, the content query and the long-press option
        // list in the base class.
        return "MUSIC";
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        ((TextView) getView().findViewById(R.id.textTitle)).setText(R.string.albumlist_title);
    }

    /**
     * One content is cleaned from three stores: its playlist entries, its stored music files, and
     * the player metadata kept under the content's uuid.
     */
    @Override
    protected void deleteContent(Content content) {
        PlaylistService.getInstance().removeContent(content);
        MediaService.getInstance().deleteMusicContent(content);
        AppService.getInstance().removePlayerMeta(content.getUuid());

    }

    @Override
    protected void onShopClick(View v) {
        Intent intent = new Intent(getActivity(), MusicIntroShopActivity.class);
        intent.putExtra("PARAM_THEME", getContentType());
        ViewUtils.startWithTransition(getActivity(), intent, v);
    }

}
