/*
 * Lists stored movies by filling BaseMediaListFragment's hooks with the MOVIE type, the movie
 * title, movie deletion and shop navigation. The shop button opens the movie intro shop and passes
 * the content type as its theme.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.MovieIntroShopActivity;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.util.ViewUtils;

@ScreenName("MovieList")
public class MovieListFragment extends BaseMediaListFragment {
    /**
     * Stores the position in the arguments bundle, which survives re-creation of the fragment.
     */
    public static MovieListFragment newInstance(int position) {
        MovieListFragment fragment = new MovieListFragment();
        fragment.setArguments(BaseFragment.createPositionArgs(position));
        return fragment;
    }

    @Override
    protected String getContentType() {
        return "MOVIE";
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        TextView title = (TextView) getView().findViewById(
                R.id.textTitle);
        title.setText(R.string.movie_list_title);
    }

    @Override
    protected void deleteContent(Content toDelete) {
        // Uses MediaService's movie-specific delete.
        MediaService.getInstance().deleteMovieContent(toDelete);
    }

    @Override
    protected void onShopClick(View v) {
        Intent intent = new Intent(getActivity(), MovieIntroShopActivity.class);
        // The intro shop reads "PARAM_THEME" to know which content type to show.
        intent.putExtra("PARAM_THEME", getContentType());
        ViewUtils.startWithTransition(getActivity(), intent, null);
    }
}
