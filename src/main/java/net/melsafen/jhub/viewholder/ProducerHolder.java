/*
 * Binds a producer row: a rounded thumbnail loaded by producer id, the title, an optional short
 * description and an optional last-publish date. Tapping the card opens the producer screen with a
 * transition. bind must run before any tap, since onClick reads the producer that bind stores.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import common.util.date.DateFormatter;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonProducer;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class ProducerHolder extends BaseViewHolder implements View.OnClickListener {

    private StoreThumbView thumb;
    private TextView titleView;
    private TextView authorView;
    private TextView dateView;

	private SonProducer producer;

	public ProducerHolder(View itemView) {
		super(itemView);
		this.rootView = itemView;
        thumb = itemView.findViewById(R.id.imgThumb);
        titleView = itemView.findViewById(R.id.thumbTitle);
        authorView = itemView.findViewById(R.id.thumbAuthor);
        dateView = itemView.findViewById(R.id.thumbDate);

		View cardSelector = itemView.findViewById(R.id.cardSelector);
		cardSelector.setOnClickListener(this);
    }

    public void bind(SonProducer producer) {
        this.producer = producer;

        // Reuses the thumb's existing lazy drawable when it has one, and otherwise creates a
        // RoundedPicture. The account icon and gray color are passed as the placeholder and
        // background.
        LazyPictureDrawable lazyPictureDrawable = thumb.getLazyPicture();
        if(lazyPictureDrawable == null)
            lazyPictureDrawable = new RoundedPicture();
        lazyPictureDrawable.loadById(producer.getId());
        thumb.setImageAndBackground(lazyPictureDrawable, R.drawable.ic_account_box_black, R.color.gray_400);

		titleView.setText(producer.getTitle());

        // A null short description hides the author line, so a recycled row does not keep a
        // previous producer's text.
        if(producer.getShortDesc() != null) {
            authorView.setText(producer.getShortDesc());
            authorView.setVisibility(View.VISIBLE);
        }
        else {
            authorView.setVisibility(View.GONE);
        }

        // The last-publish value is treated as epoch milliseconds, formatted as year/month/day and
        // passed through TextFormatter.localize; a null value hides the date view.
        if(producer.getLastPublish() != null) {
            SimpleDateFormat shortG = new DateFormatter("yyyy/MM/dd");
            dateView.setText(TextFormatter.localize(shortG.format(new Date(producer.getLastPublish()))));
            dateView.setVisibility(View.VISIBLE);
        }
        else
            dateView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Builds the producer intent from the stored producer id and starts it with a transition
		// from the tapped card.
		Intent i = ViewUtils.createProducerIntent(context, producer.getId());
		ViewUtils.startWithTransition(context, i, v);
	}
}
