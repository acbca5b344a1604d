/*
 * Binds one ad record to a card row and opens the ad when the card is tapped. bind stores the ad,
 * tints the frame, sizes the row from the ad's row height and shows or hides the title. When
 * autoSize is on, it also caps the image size, builds a gravity from the ad's two alignment
 * strings and loads the image by ad id. onClick, loadImage and getRowHeightPx all read the ad kept
 * by the last bind, so bind must run before any of them.
 */
package net.melsafen.jhub.viewholder;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StretchAdsImageView;

public class AdsHolder2 extends BaseViewHolder implements View.OnClickListener {

    protected FrameLayout adsFrame;
    protected TextView titleView;
    protected LinearLayout imageContainer;
    protected StretchAdsImageView adsImage;
    protected SonAds ads;
    protected Integer widthOverride; // Used instead of the screen width when set
    protected Boolean autoSize = true; // Can be overridden by subclasses

    public AdsHolder2(View itemView) {

        super(itemView);

        adsFrame = (FrameLayout) itemView.findViewById(R.id.ads);
        titleView = (TextView) itemView.findViewById(R.id.ads_title);
        imageContainer = (LinearLayout) itemView.findViewById(R.id.image_linear);
        adsImage = (StretchAdsImageView) itemView.findViewById(R.id.adsImageview);

        itemView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    /**
     * Loads by the bound ad's id; with autoSize off, bind never calls this, so a subclass that
     * turns autoSize off has to load the image itself.
     */
    public void loadImage() {
        adsImage.load(ads.getId());
    }

    /**
     * Width always fills the parent, and a row height of 0 means the row wraps its content. For
     * example, 0 dp gives WRAP_CONTENT, while a non-zero dp height becomes a fixed pixel height.
     */
    public LinearLayout.LayoutParams createLayoutParams() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getRowHeightPx() == 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : getRowHeightPx()
        );
    }

    /**
     * Converted from dp on every call rather than cached, so it always follows the currently bound
     * ad.
     */
    public int getRowHeightPx() {
        return ViewUtils.dpToPx(ads.getRowHeight());
    }

    /**
     * widthOverride wins whenever it is non-null; otherwise the full display width in pixels is
     * the cap.
     */
    public int getMaxWidthPx() {
        if (widthOverride != null) {
            return widthOverride;
        }
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public void bind(SonAds ad) {
        this.ads = ad;

        if (ad.getBackColor() != null) {
            // OR-ing in the alpha byte turns a server color such as 0x336699 into 0xFF336699, so a
            // color sent without alpha still paints instead of staying transparent.
            adsFrame.setBackgroundColor(ad.getBackColor() | 0xFF000000); // Ensure full alpha
        }

        // Layout params are rebuilt on each bind, so a row's height tracks the ad now bound to it.
        itemView.setLayoutParams(createLayoutParams());

        if (ad.getTitle() != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(ad.getTitle());
            if (ad.getTextColor() != null) {
                titleView.setTextColor(ad.getTextColor() | 0xFF000000);
            }
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (autoSize) {
            adsImage.setMaxHeightPX(getRowHeightPx());
            adsImage.setMaxWidthPX(getMaxWidthPx());

            // The horizontal switch has no default, so an unknown horizontal value keeps
            // CENTER_HORIZONTAL. An unknown or null vertical value falls back to CENTER_VERTICAL.
            // For example, "Right" with "Bottom" gives RIGHT|BOTTOM.
            int gravity = Gravity.CENTER_HORIZONTAL; // Default
            if (ad.getHorizontalAlign() != null) {
                switch (ad.getHorizontalAlign()) {
                    case "Left":
                        gravity = Gravity.LEFT;
                        break;
                    case "Center":
                        gravity = Gravity.CENTER_HORIZONTAL;
                        break;
                    case "Right":
                        gravity = Gravity.RIGHT;
                        break;
                }
            }

            if (ad.getVerticalAlign() != null) {
                 switch (ad.getVerticalAlign()) {
                    case "Top":
                        gravity |= Gravity.TOP;
                        break;
                    case "Middle":
                        gravity |= Gravity.CENTER_VERTICAL;
                        break;
                    case "Bottom":
                        gravity |= Gravity.BOTTOM;
                        break;
                    default:
                        gravity |= Gravity.CENTER_VERTICAL;
                        break;
                }
            } else {
                 gravity |= Gravity.CENTER_VERTICAL; // Default vertical alignment
            }


            // The same combined gravity goes to both the container and the image, so the two stay
            // aligned.
            imageContainer.setGravity(gravity);
            adsImage.setGravity(gravity);

            loadImage();
        }
    }

    @Override
    public void onClick(View v) {
        ViewUtils.openAds(context, ads, false);
    }
}
