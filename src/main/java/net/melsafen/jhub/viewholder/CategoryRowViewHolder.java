/*
 * Shows a category row header with a title, an optional subtitle and a "more" button themed by the
 * row type. Clicking either the button or the title line opens a category screen. The holder picks
 * CategoryActivity or ListActivity from the row's flags and passes all its filter and sort values
 * as extras. bind must run before any click, because onClick reads the stored row.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.json.SonCategoryRow;
import net.melsafen.jhub.jstore.activity.CategoryActivity;
import net.melsafen.jhub.jstore.activity.ListActivity;
import net.melsafen.jhub.util.ViewUtils;

public class CategoryRowViewHolder extends BaseViewHolder implements View.OnClickListener {

    protected TextView titleText;
    protected TextView subTitleText;
    protected Button moreButton;
    protected LinearLayout titleLine;

    private SonCategoryRow row;

    public CategoryRowViewHolder(View itemView) {
        super(itemView);

        titleText = (TextView) itemView.findViewById(R.id.textTitle);
        subTitleText = (TextView) itemView.findViewById(R.id.textSubTitle);
        moreButton = (Button) itemView.findViewById(R.id.btnMore);
        moreButton.setOnClickListener(this);
        titleLine = (LinearLayout) itemView.findViewById(R.id.titleLine);
        titleLine.setOnClickListener(this);
    }

    /**
     * True only when pvideo is not "v", payment and nationality filters are null or "d", and the
     * filter mask is null or 1. For example, a row with filterMask 2 is not plain.
     */
    private boolean isPlainCategory() {

        return !(
                row.getPvideo() != null && row.getPvideo().equals("v")
                        || !(row.getFilterPayment() == null || row.getFilterPayment().equals("d"))
                        || !(row.getFilterNationality() == null || row.getFilterNationality().equals("d"))
                        || !(row.getFilterMask() == null || row.getFilterMask() == 1)
        );
    }

    public void bind(SonCategoryRow row) {
        this.row = row;
        titleText.setText(row.getTitle());

        // The subtitle is hidden when the description is null or empty, so the title line does not
        // show a blank gap.
        if (row.getDesc() != null && !row.getDesc().isEmpty()) {
            subTitleText.setVisibility(View.VISIBLE);
            subTitleText.setText(row.getDesc());
        } else
            subTitleText.setVisibility(View.GONE);

        // Constants.TWO chooses the button background: the regular resource for the row type, or
        // the alternate one. Both branches take the text color from the row type.
        if (Constants.TWO == 2) {
            moreButton.setTextColor(ViewUtils.textColor(context, row.getType()));
            moreButton.setBackgroundResource(ViewUtils.backgroundRes(row.getType()));
        } else {
            moreButton.setBackgroundResource(ViewUtils.altBackgroundRes(row.getType()));
            moreButton.setTextColor(ViewUtils.textColor(context, row.getType()));
        }

        titleLine.setBackgroundResource(ViewUtils.backgroundRes(row.getType()));

    }

    @Override
    public void onClick(View v) {
        Intent intent;

        // Only rows whose showPage is null or true can open CategoryActivity, and only when they
        // are plain. An explicit false always goes to ListActivity.
        if (row.getShowPage() == null || row.getShowPage()) {
            if (isPlainCategory())
                intent = new Intent(context, CategoryActivity.class);
            else
                intent = new Intent(context, ListActivity.class);
        } else
            intent = new Intent(context, ListActivity.class);

        // The extra keys must match what the target activities read, including their spellings, so
        // they cannot be renamed on one side only.
        intent.putExtra("PARAM_CAT_TITLE", row.getTitle());
        intent.putExtra("PARAM_THEME", row.getType());
        intent.putExtra("PARAM_CAT_ID", row.getCatId());
        intent.putExtra("PARAM_PVIDEO", row.getPvideo());

        intent.putExtra("PARAM_FILTER_MASK", row.getFilterMask());

        intent.putExtra("PARAM_SORT", row.getSort());

        intent.putExtra("PARAM_PAYMENT", row.getFilterPayment());

        intent.putExtra("PARAM_NATINALITY", row.getFilterNationality());

        intent.putExtra("PARAM_BOUNDRY", row.getBoundary());

        ViewUtils.startWithTransition(context, intent, v);
    }
}
