/*
 * Binds a row showing a user's wiki entry together with the content item it belongs to. The item's
 * thumbnail, title, price, date and rating come first, then the author's name, text, badge, date
 * and thumbnail. Like, dislike, answer and report controls, the answer area and the user rating
 * bar are set hidden on every bind. Tapping the card opens the item's content page with a
 * transition, built from the wiki stored by bind, so bind must come first.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import common.util.date.DateFormatter;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonWiki;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class WikiHolder2 extends BaseViewHolder implements View.OnClickListener {

    private StoreThumbView thumb;
    private TextView titleView;
    private TextView priceView;
    private TextView dateView;
    private TextView rateTextView;
    private RatingBar rateBar;

    private TextView userNameView;
    private TextView commentView;

    private StoreThumbView userThumb;
	private ImageView userBadge;
    private RatingBar userRateBar;
    private TextView userDateView;

    private View likeButton;
    private View dislikeButton;
    private View answerButton;
    private View reportButton;
    private LinearLayout answerLayout;

	/**
	 * Set by bind and read by onClick. Its item must be non-null, since bind reads it without a
	 * check.
	 */
	private SonWiki wiki;

	public WikiHolder2(View itemView) {
		super(itemView);
		this.rootView = itemView;
        thumb = itemView.findViewById(R.id.imgThumb);
        titleView = itemView.findViewById(R.id.thumbTitle);
        priceView = itemView.findViewById(R.id.thumbPrice);
        dateView = itemView.findViewById(R.id.thumbDate);
        rateTextView = itemView.findViewById(R.id.thumbTVRate);
        rateBar = itemView.findViewById(R.id.thumbRate);

        userNameView = itemView.findViewById(R.id.textUsername);
        commentView = itemView.findViewById(R.id.textComment);

        userThumb = itemView.findViewById(R.id.imgUserThumb);
        userBadge = itemView.findViewById(R.id.imgUserBadge);
        userRateBar = itemView.findViewById(R.id.rateUser);
        userDateView = itemView.findViewById(R.id.textUserDate);

        likeButton = itemView.findViewById(R.id.btnLike);
        dislikeButton = itemView.findViewById(R.id.btnDislike);
        answerButton = itemView.findViewById(R.id.btnAnswer);
        reportButton = itemView.findViewById(R.id.btnReport);
        answerLayout = itemView.findViewById(R.id.linearAnswer);

		View cardSelector = itemView.findViewById(R.id.cardSelector);
		cardSelector.setOnClickListener(this);
    }

    public void bind(SonWiki wiki) {
		this.wiki = wiki;
        final SonItem item = wiki.getItem();
		// Sets the thumbnail type for the content type, then reuses the thumb's lazy drawable if
		// it has one and loads the picture by UUID, type and version code.
		ViewUtils.setThumbType(thumb, item.getContentType());
        LazyPictureDrawable lazyPictureDrawable = thumb.getLazyPicture();
        if(lazyPictureDrawable == null)
            lazyPictureDrawable = new RoundedPicture();
        lazyPictureDrawable.loadWithName(item.getUuid(), item.getContentType(), item.getVersionCode());
        thumb.setImageAndBackground(lazyPictureDrawable, R.drawable.bg_content);

        titleView.setText(item.getTitle());
        priceView.setText((ViewUtils.formatPrice(context, item)));
        // The price text is always set but shown only when ViewUtils.shouldShowPrice allows it for
        // the type and plus flag.
        priceView.setVisibility(ViewUtils.shouldShowPrice(item.getContentType(), item.getPlus()) ? View.VISIBLE : View.GONE);

        // Content type flag 8 enables the date line, formatted from item.getTime() as epoch
        // milliseconds into year/month/day and localized; without the flag the date view is
        // hidden.
        if(ContentTypeFlags.hasFlag(item.getContentType(), 8)) {
            SimpleDateFormat shortG = new DateFormatter("yyyy/MM/dd");
            dateView.setText(TextFormatter.localize(shortG.format(new Date(item.getTime()))));
            dateView.setVisibility(View.VISIBLE);
        }
        else
            dateView.setVisibility(View.GONE);

        // With flag 16 the rating shows either as text, when Constants.TWO equals 1, or as a bar.
        // In both modes a rating that toRating maps to 0 is hidden. Without the flag both are
        // hidden, so a recycled view shows neither.
        if(ContentTypeFlags.hasFlag(item.getContentType(), 16)) {
            if(Constants.TWO == 1L) {
                rateBar.setVisibility(View.GONE);
                rateTextView.setText(ViewUtils.formatRate(item.getFrate()));
                rateTextView.setVisibility(ViewUtils.toRating(item.getFrate()) == 0 ? View.GONE : View.VISIBLE);
            }
            else {
                rateTextView.setVisibility(View.GONE);
                rateBar.setRating(ViewUtils.toRating(item.getFrate()));
                rateBar.setVisibility(ViewUtils.toRating(item.getFrate()) == 0 ? View.GONE : View.VISIBLE);
            }
        }
        else {
            rateBar.setVisibility(View.GONE);
            rateTextView.setVisibility(View.GONE);
        }

        // These are set hidden on every bind, so the row never offers like, dislike, report or
        // answer actions or shows the user's rating.
        answerLayout.setVisibility(View.GONE);
        userNameView.setText(wiki.getUserName());
        commentView.setText(wiki.getWiki());
        userBadge.setImageResource(ViewUtils.getBadgeResource(wiki.getUserPoints()));
        // The submission date goes through ViewUtils.formatDate and then TextFormatter.localize.
        userDateView.setText(TextFormatter.localize(ViewUtils.formatDate(wiki.getSubdate())));

        userRateBar.setVisibility(View.GONE);

        likeButton.setVisibility(View.GONE);
        dislikeButton.setVisibility(View.GONE);
        reportButton.setVisibility(View.GONE);
        answerButton.setVisibility(View.GONE);

        ViewUtils.loadUserThumb(wiki.getUserPid(), userThumb);
	}

	@Override
	public void onClick(View v) {
		// Passes null as the fourth argument and as the last three, and takes every other value
		// from the bound wiki's item.
		Intent i = ViewUtils.createContentIntent(context, wiki.getItem().getContentType(), wiki.getItem().getUuid(), null,
                wiki.getItem().getPackageName(), wiki.getItem().getBanned(), wiki.getItem().getTcCount(),
                wiki.getItem().getVideo(), wiki.getItem().getTitle(),
				wiki.getItem().getVersionCode(), null, null, null);
		ViewUtils.startWithTransition(context, i, v);
	}

}
