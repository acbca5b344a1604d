/*
 * Supplies the movie theme, a fixed content key and an empty onEmptyLoad hook to
 * ComplexScreenFragment.
 */
package net.melsafen.jhub.tv.fragment;

public class TvMovieDashboardFragment extends ComplexScreenFragment {
    @Override
    public String getTheme() {
        return "MOVIE";
    }

    @Override
    protected String getContentKey() {
        return "movie_tv";
    }

    @Override
    protected void onEmptyLoad() {
    }

}
