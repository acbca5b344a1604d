/*
 * Shows one content item card: the thumbnail, title, price, plus badge, an author or publish-date
 * line, and a rating. All of these are themed by the item's content type, falling back to the
 * theme passed to bind. bind must set item and contentType first, because resolveContentType reads
 * them and every later step depends on it. A click builds a content intent from the item's fields
 * and starts it with a transition.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import common.util.date.DateFormatter;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class ItemViewHolder2 extends BaseViewHolder implements View.OnClickListener {

	private LoggerFactory.Logger logger = LoggerFactory.getDefault().getLogger("VitrinItemViewHolder");

	private StoreThumbView thumb;
	private ImageView badge;

	private TextView titleText;
	private TextView authorText;
	private TextView priceText;
	private TextView rateText;

	private View selector;
	private SonItem item;

	/**
	 * This is the theme given to the last bind. It is used only when the item carries no content
	 * type of its own.
	 */
	protected String contentType;

	public ItemViewHolder2(View v) {
		super(v);
		thumb = (StoreThumbView) v.findViewById(R.id.imgThumb);
		badge = (ImageView) v.findViewById(R.id.thumbBadge);
		titleText = (TextView) v.findViewById(R.id.thumbTitle);
		authorText = (TextView) v.findViewById(R.id.thumbAuthor);
		priceText = (TextView) v.findViewById(R.id.thumbPrice);
		rateText = (TextView) v.findViewById(R.id.thumbTVRate);

		selector = v.findViewById(R.id.cardSelector);
		selector.setOnClickListener(this);
	}

	protected String resolveContentType() {
		// This logs a warning each time it is called for an item without a content type, and bind
		// calls it several times per bind.
		if(item.getContentType() == null)
			logger.warn("sonItem ".concat(item.getTitle()).concat(" doesn't have contentType. default theme: ").concat(contentType == null ? "null" : contentType));
		return item != null && item.getContentType() != null ? item.getContentType() : contentType;
	}

	public void bind(final SonItem item, String theme) {
		this.item = item;
		this.contentType = theme;

		ViewUtils.setThumbType(thumb, resolveContentType());
		ViewUtils.applyTheme(thumb, resolveContentType());

		LazyPictureDrawable lc = thumb.getLazyPicture();
		if (lc == null)
			lc = new RoundedPicture();
		// The picture is loaded by uuid, content type and version code, so a new version of the
		// item gets a new image.
		lc.loadWithName(item.getUuid(), resolveContentType(), item.getVersionCode());
		thumb.setImageAndBackground(lc, R.drawable.bg_content);

		titleText.setText(item.getTitle());
		priceText.setText(ViewUtils.formatPrice(context, item));
		priceText.setVisibility(
				ViewUtils.shouldShowPrice(resolveContentType(), item.getPlus()) ? View.VISIBLE : View.GONE);

		// The plus badge shows only when plus is true and the cost is known and above zero. A plus
		// item costing 0 shows no badge.
		if (item.getPlus() != null && item.getPlus() && item.getCost() != null && item.getCost() > 0) {
			badge.setVisibility(View.VISIBLE);
			Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, R.drawable.ic_corner_y_plus);
			badge.setImageDrawable(drawable);
			ViewUtils.applyTheme(badge, resolveContentType());
		} else
			badge.setVisibility(View.GONE);

		// author or publish time
		if (ContentCatalog.isMusicOrAudioBookType(resolveContentType())) {
			// When Constants.TWO is 1, the minimum line count is fixed as well, so titles keep the
			// same height across cards. Otherwise only the maximum is limited.
			if (Constants.TWO == 1) {
				titleText.setMaxLines(1);
				titleText.setMinLines(1);
			} else
				titleText.setMaxLines(1);
			authorText.setText(item.getAuthor());
			authorText.setVisibility(View.VISIBLE);
		} else if (ContentCatalog.isMagazineType(resolveContentType())) {
			titleText.setMaxLines(1);
			titleText.setMinLines(1);
			SimpleDateFormat sdf = new DateFormatter("yyyy/MM/dd");
			authorText.setText(TextFormatter.normalize(sdf.format(new Date(item.getTime()))));
			authorText.setVisibility(View.VISIBLE);
		} else {
			if (Constants.TWO == 1) {
				titleText.setMaxLines(2);
				titleText.setMinLines(2);
			} else
				titleText.setMaxLines(2);
			authorText.setVisibility(View.GONE);
		}

		// The rating appears only when Constants.TWO is 1 and the rating converts to a nonzero
		// value. A zero rating is hidden rather than shown as empty.
		if(Constants.TWO == 1) {
			rateText.setText(ViewUtils.formatRate(item.getFrate()));
			rateText.setVisibility(ViewUtils.toRating(item.getFrate()) == 0 ? View.GONE : View.VISIBLE);
		} else {
			rateText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the item fields the intent needs are passed. The null arguments leave the optional
		// values unset.
		Intent intent = ViewUtils.createContentIntent(context,
				resolveContentType(), item.getUuid(),
				null, item.getPackageName(),
				item.getBanned(), item.getTcCount(),
				item.getVideo(), item.getTitle(), item.getVersionCode(),
				null,
				null, null);

		ViewUtils.startWithTransition(context, intent, v);
	}

}
