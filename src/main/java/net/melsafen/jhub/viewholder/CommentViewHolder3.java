/*
 * Binds a comment row that shows the commenter's avatar next to a summary card for the commented
 * content item: thumbnail, badge, title, price, date and rating. bind stores the SonItem, and
 * onClick later reads it to open that content with a transition. The row background depends on
 * whether the comment belongs to the signed-in account and on Constants.apiVersion.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.melsafen.jhub.Constants;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;
import lib.common.text.TextFormatter;
import common.util.date.DateFormatter;

public class CommentViewHolder3 extends BaseViewHolder implements View.OnClickListener {

    /**
     * The last non-null item passed to bind; it stays null until then, and clicks are ignored
     * while it is null.
     */
    protected SonItem item;
    protected View commentRoot;

    private StoreThumbView thumb;
    private ImageView thumbBadge;
    private TextView thumbTitle;
    private TextView thumbPrice;
    private TextView thumbRateText;
    private TextView thumbDate;
    private RatingBar thumbRate;
    protected TextView usernameText, commentText;
    protected StoreThumbView userThumb;
    protected ImageView userBadge;
    protected RatingBar userRating;
    protected TextView userDateText;

    protected Button likeButton, dislikeButton, answerButton, reportButton;
    protected RelativeLayout coverLayout;
    protected LinearLayout answerLayout;
    protected EditText commentEditText;
    protected Button submitButton;


    public CommentViewHolder3(View v) {
        super(v);

        commentRoot = v.findViewById(R.id.comment_root);

        thumb = (StoreThumbView) v.findViewById(R.id.imgThumb);
        thumbBadge = (ImageView) v.findViewById(R.id.thumbBadge);
        thumbTitle = (TextView) v.findViewById(R.id.thumbTitle);
        thumbPrice = (TextView) v.findViewById(R.id.thumbPrice);
        thumbRateText = (TextView) v.findViewById(R.id.thumbTVRate);
        thumbDate = (TextView) v.findViewById(R.id.thumbDate);
        thumbRate = (RatingBar) v.findViewById(R.id.thumbRate);

        usernameText = (TextView) v.findViewById(R.id.textUsername);
        commentText = (TextView) v.findViewById(R.id.textComment);
        userThumb = (StoreThumbView) v.findViewById(R.id.imgUserThumb);
        userBadge = (ImageView) v.findViewById(R.id.imgUserBadge);
        userRating = (RatingBar) v.findViewById(R.id.rateUser);
        userDateText = (TextView) v.findViewById(R.id.textUserDate);
        likeButton = (Button) v.findViewById(R.id.btnLike);
        dislikeButton = (Button) v.findViewById(R.id.btnDislike);
        answerButton = (Button) v.findViewById(R.id.btnAnswer);
        reportButton = (Button) v.findViewById(R.id.btnReport);
        coverLayout = (RelativeLayout) v.findViewById(R.id.linear_cover);
        answerLayout = (LinearLayout) v.findViewById(R.id.linearAnswer);
        commentEditText = (EditText) v.findViewById(R.id.editCommentContent);
        submitButton = (Button) v.findViewById(R.id.btnOk);

        // Only the cardSelector view gets this click handler, so onClick fires for taps on that
        // view.
        v.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    public void bind(SonItem item, String username, Long commenterId) {
        // A null item returns early, leaving the stored item and every view exactly as the
        // previous bind left them.
        if (item == null)
            return;
        // When an account exists, username must be non-null, since equalsIgnoreCase is called on
        // it; only the account name is trimmed before the comparison.
        this.item = item;

        // the signed-in user's own comment gets its own background
        if (AccountUtil.getAccount() != null && username.equalsIgnoreCase(AccountUtil.getAccount().name.trim())) {
            // For the user's own comment, setProfileClick receives null instead of the commenter
            // id.
            ViewUtils.setProfileClick(userThumb, null);
            // apiVersion 1 uses a flat colour; any other version uses a drawable background, in
            // both the own and the other branch.
            if (Constants.apiVersion != 1)
                commentRoot.setBackgroundResource(R.drawable.bg_my_comment);
            else
                commentRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.my_comment_color));
        } else {
            ViewUtils.setProfileClick(userThumb, commenterId);

            if (Constants.apiVersion != 1)
                commentRoot.setBackgroundResource(R.drawable.bg_comment);
            else
                commentRoot.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
        }
        // The avatar is always loaded by commenterId, whichever branch ran above.
        ViewUtils.loadUserThumb(commenterId, userThumb);

        // The badge shows only for a plus item with a positive cost, and null counts as false. For
        // example, plus=true with cost=0 hides it, and so does plus=null with cost=5.
        if (item.getPlus() != null && item.getPlus() && item.getCost() != null && item.getCost() > 0L) {
            thumbBadge.setVisibility(View.VISIBLE);
            // AppCompatResources.getDrawable is able to inflate vector drawables on older platform
            // versions.
            Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, R.drawable.ic_corner_y_plus);
            thumbBadge.setImageDrawable(drawable);
        } else {
            thumbBadge.setVisibility(View.GONE);
        }

        // The cover is forced to 67dp (converted to pixels) wide with wrapping height;
        // LinearLayout params suit a LinearLayout parent.
        coverLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewUtils.dpToPx(67), LinearLayout.LayoutParams.WRAP_CONTENT));

        ViewUtils.setThumbType(thumb, item.getContentType());
        // The thumb's existing drawable is reused when present, so a recycled row loads a new
        // picture into it; a RoundedPicture is created only when there is none.
        LazyPictureDrawable lazyPicture = thumb.getLazyPicture();
        if (lazyPicture == null) {
            lazyPicture = new RoundedPicture();
        }
        // Post types show the publisher's picture by id; every other type loads by uuid, content
        // type and version code.
        if (ContentCatalog.isPostType(item.getContentType())) {
            lazyPicture.loadById(item.getPublisherId());
        } else {
            lazyPicture.loadWithName(item.getUuid(), item.getContentType(), item.getVersionCode());
        }
        thumb.setImageAndBackground(lazyPicture, R.drawable.bg_content);
        // postInvalidate queues a redraw of the thumb and may be called off the UI thread.
        thumb.postInvalidate();

        thumbTitle.setText(item.getTitle());

        // INVISIBLE rather than GONE keeps the price slot's space. Author and post cards, and
        // hidden prices, therefore keep the same layout.
        int priceVisibility = View.INVISIBLE;
        if (!ContentCatalog.isAuthorType(item.getContentType()) && !ContentCatalog.isPostType(item.getContentType())) {
            // The price text is set for every non-author, non-post type, even when shouldShowPrice
            // then leaves it invisible.
            thumbPrice.setText(ViewUtils.formatPrice(context, item));
            if (ViewUtils.shouldShowPrice(item.getContentType(), item.getPlus()))
                priceVisibility = View.VISIBLE;
        }
        thumbPrice.setVisibility(priceVisibility);

        // The date row appears only when hasFlag reports 8 for the content type. getTime must then
        // be non-null, or longValue throws.
        if (ContentTypeFlags.hasFlag(item.getContentType(), 8)) {
            SimpleDateFormat format = new DateFormatter("yyyy/MM/dd");
            thumbDate.setText(TextFormatter.format(format.format(new Date(item.getTime().longValue()))));
            thumbDate.setVisibility(View.VISIBLE);
        } else {
            thumbDate.setVisibility(View.GONE);
        }

        // With apiVersion 1 the rating is shown as text, otherwise as stars; in both cases a value
        // that toRating turns into 0 hides it.
        if (ContentTypeFlags.hasFlag(item.getContentType(), 16)) {
            if (Constants.apiVersion == 1) {
                thumbRate.setVisibility(View.GONE);
                thumbRateText.setText(ViewUtils.formatRate(item.getFrate()));
                thumbRateText.setVisibility(ViewUtils.toRating(item.getFrate()) == 0.0F ? View.GONE : View.VISIBLE);
            } else {
                thumbRateText.setVisibility(View.GONE);
                thumbRate.setRating(ViewUtils.toRating(item.getFrate()));
                thumbRate.setVisibility(ViewUtils.toRating(item.getFrate()) == 0.0F ? View.GONE : View.VISIBLE);
            }
        } else {
            thumbRate.setVisibility(View.GONE);
            thumbRateText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (item == null)
            return;

        // The intent is built from the item's type, uuid, package name, ban state, count, video,
        // title and version code; the other parameters are null.
        Intent intent = ViewUtils.createContentIntent(context, item.getContentType(), item.getUuid(), null, item.getPackageName(), item.getBanned(), item.getTcCount(), item.getVideo(), item.getTitle(), item.getVersionCode(), null, null, null);
        // The clicked view is passed as the source of the transition.
        ViewUtils.startWithTransition(context, intent, v);
    }

}
