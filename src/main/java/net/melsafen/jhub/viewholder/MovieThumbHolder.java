/*
 * Extends the content thumbnail with a movie preview image that opens a trailer. bind fills the
 * card as usual and then loads a movie picture into the preview view. A click first goes through
 * the card's own handling; a click on the preview then builds the trailer URL from the resolved
 * type, uuid, version code and API version, and starts the preview screen.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.view.View;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.MoviePicture;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.MovieThumbView;

public class MovieThumbHolder extends ContentThumbHolder implements View.OnClickListener {
    private MovieThumbView movieThumb;

    public MovieThumbHolder(View itemView) {
        super(itemView);
        movieThumb = this.itemView.findViewById(R.id.loaderPreView);
        movieThumb.setOnClickListener(this);
    }

    @Override
    public void bind(SonItem item, String defaultContentType) {
        super.bind(item, defaultContentType);

        movieThumb.setContentType(resolveContentType());
        movieThumb.setType(2);
        // The preview's drawable is reused when present; a MoviePicture is created only when none
        // is attached.
        LazyPictureDrawable lazyPictureDrawable = movieThumb.getLazyPicture();
        if (lazyPictureDrawable == null)
            lazyPictureDrawable = new MoviePicture();

        lazyPictureDrawable.enqueueCached(item.getUuid(), resolveContentType(),
                item.getVersionCode(), 1);

        movieThumb.setImageDrawable(lazyPictureDrawable);
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first. With a callback set it delivers the item, yet a preview click
        // still goes on to open the trailer.
        super.onClick(v);
        if (v.equals(movieThumb)) {
            String type = resolveContentType();
            String url = ServerUrls.trailerUrl(type, item.getUuid(), item.getVersionCode(),
                    Constants.apiVersion);
            Intent intent = ViewUtils.buildPreviewIntent(context, url, item.getUuid(), type);
            ViewUtils.startWithTransition(context, intent, v);
        }
    }
}
