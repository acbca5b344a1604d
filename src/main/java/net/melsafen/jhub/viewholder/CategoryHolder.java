/*
 * Shows one category row with a title and a themed icon, and opens a category screen when a leaf
 * category is tapped. bindCategory stores the category and theme that onClick later reads, so a
 * tap relies on a bind having run first. The icon is loaded by category id, loaded by icon UUID,
 * or hidden, and the row's right padding depends on whether the category has a parent.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonCategoryWrapper;
import net.melsafen.jhub.jstore.activity.CategoryActivity;
import net.melsafen.jhub.jstore.activity.ListActivity;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class CategoryHolder extends BaseViewHolder implements View.OnClickListener {
    private final View rowView;
    private final TextView titleView;
    private final StoreThumbView thumbView;
    private SonCategoryWrapper category;
    private String theme;

    public CategoryHolder(View rootView) {
        super(rootView);
        titleView =
                (TextView)rootView.findViewById(R.id.textTitle);
        thumbView = (StoreThumbView)rootView.findViewById(R.id.imgThumb);
        rowView = rootView.findViewById(R.id.linRow);
        rootView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    /**
     * Right padding is 5dp for a category without a parent and 30dp for one with a parent, scaled
     * by screen density: at density 2.0 that is 10 px and 60 px.
     */
    public void bindCategory(SonCategoryWrapper item, String theme) {
        category = item;
        this.theme = theme;
        titleView.setText(item.getSonCategory().getTitle());
        // Made visible on every bind because an earlier bind on this recycled view may have hidden
        // it.
        thumbView.setVisibility(View.VISIBLE);
        ViewUtils.applyTheme(thumbView, theme);
        // The thumb's existing lazy picture is reused when present; a new rounded one is made only
        // when the view has none.
        LazyPictureDrawable lp = thumbView.getLazyPicture();
        if (lp == null) lp = new RoundedPicture();

        // A true hasIcon flag takes precedence over an icon UUID; a null flag counts as false.
        if (item.getSonCategory().getHasIcon() != null &&
                item.getSonCategory().getHasIcon()) {
            thumbView.setType(0);
            lp.loadCategory(item.getSonCategory().getId());
            thumbView.setImageAndBackground(lp, R.drawable.bg_content);
        }
        else if (item.getSonCategory().getIconUUID() == null) {
            // With no icon flag and no UUID the thumb is hidden but keeps its space.
            thumbView.setVisibility(View.INVISIBLE);
        }
        else {
            lp.loadWithName(item.getSonCategory().getIconUUID(),
                    theme, item.getSonCategory().getIconVersion());
            thumbView.setImageAndBackground(lp, R.drawable.bg_content);
        }
        // sub-categories are indented further than top-level ones
        if (item.getParent() == null)
            rowView.setPadding(rowView.getPaddingLeft(), rowView.getPaddingTop(),
                    (int)(5 * context.getResources().getDisplayMetrics().density),
                    rowView.getPaddingBottom());
        else
            rowView.setPadding(rowView.getPaddingLeft(), rowView.getPaddingTop(),
                    (int)(30 * context.getResources().getDisplayMetrics().density),
                    rowView.getPaddingBottom());
    }

    @Override
    public void onClick(View v) {
        // Categories that have sub-categories do nothing on tap; only those with a null or empty
        // subs list open a screen.
        if (category.getSonCategory().getSubs() == null || category.getSonCategory()
            .getSubs().size() == 0) {
            Intent intent;
            // A null or true showPage opens CategoryActivity; only an explicit false opens
            // ListActivity.
            if (category.getSonCategory().getShowPage() == null ||
                category.getSonCategory().getShowPage() != false) {
                intent = new Intent(context, CategoryActivity.class);
            } else {
                intent = new Intent(context, ListActivity.class);
            }
            intent.putExtra("PARAM_THEME", theme);
            intent.putExtra("PARAM_CAT_ID", category.getSonCategory().getId());
            intent.putExtra("PARAM_CAT_TITLE", category.getSonCategory().getTitle());
            intent.putExtra("PARAM_FILTER_MASK", 30);
            ViewUtils.startWithTransition(context, intent, v);
        }
    }
}
