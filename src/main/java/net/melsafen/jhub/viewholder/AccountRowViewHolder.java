/*
 * Shows one account row (a title, an optional subtitle, a "more" button and a horizontal list) and
 * opens AccountListActivity when the title line or the button is tapped. The constructor finds the
 * views and registers this holder as their click listener. bind stores the row and turns the click
 * targets on or off depending on whether the row has a sort value. onClick reads the row stored by
 * the last bind, so bind must run before any tap. The horizontal recycler is public so the owning
 * adapter can attach its own adapter and data to it.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccountRow;
import net.melsafen.jhub.jstore.activity.AccountListActivity;
import net.melsafen.jhub.util.ViewUtils;

public class AccountRowViewHolder extends BaseViewHolder implements View.OnClickListener {
    protected TextView titleView;
    protected TextView subtitleView;
    protected LinearLayout titleLayout;
    protected Button moreButton;
    public RecyclerView horizontalRecycler;
    private SonAccountRow account;

    public UserViewHolder.UserActionListener listener;

    public AccountRowViewHolder(View view, UserViewHolder.UserActionListener listener) {
        super(view);
        this.listener = listener;

        titleView = (TextView) view.findViewById(R.id.textTitle);
        subtitleView = (TextView) view.findViewById(R.id.textSubTitle);
        moreButton = (Button) view.findViewById(R.id.btnMore);
        moreButton.setOnClickListener(this);
        titleLayout = (LinearLayout) view.findViewById(R.id.titleLine);
        titleLayout.setOnClickListener(this);
        horizontalRecycler = (RecyclerView) view.findViewById(R.id.horizontal_recycler);
    }

    public void bind(SonAccountRow account) {
        this.account = account;

        titleView.setText(account.getTitle());
        // The subtitle is shown only when the description is non-null and non-empty; otherwise it
        // is set to GONE so the title line collapses to one line.
        if (account.getDesc() != null && !account.getDesc().isEmpty()) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(account.getDesc());
            subtitleView.setVisibility(View.VISIBLE);
        } else
            subtitleView.setVisibility(View.GONE);

        // The text color is the same in both branches; the check only chooses between the primary
        // and the alternate background for the button.
        if (Constants.TWO == 2) {
            moreButton.setTextColor(ViewUtils.textColor(context, "GLOBAL"));
            moreButton.setBackgroundResource(ViewUtils.backgroundRes("GLOBAL"));
        } else {
            moreButton.setTextColor(ViewUtils.textColor(context, "GLOBAL"));
            moreButton.setBackgroundResource(ViewUtils.altBackgroundRes("GLOBAL"));
        }

        titleLayout.setBackgroundResource(ViewUtils.backgroundRes("GLOBAL"));

        // A row without a sort value has nothing to open, so both click targets are detached and
        // the button is hidden. Otherwise the listeners are attached again, because a recycled
        // holder may have had them removed by an earlier bind.
        if (account.getSort() == null) {
            titleLayout.setOnClickListener(null);
            moreButton.setOnClickListener(null);
            moreButton.setVisibility(View.GONE);
        } else {
            titleLayout.setOnClickListener(this);
            moreButton.setOnClickListener(this);

            moreButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View view) {
        // The extras carry the theme, the title and the sort value of the row from the last bind.
        Intent intent = new Intent(context, AccountListActivity.class);
        intent.putExtra("PARAM_THEME", "GLOBAL");
        intent.putExtra("PARAM_CAT_TITLE", account.getTitle());
        intent.putExtra("PARAM_SORT", account.getSort());
        ViewUtils.startWithTransition(context, intent, view);
    }
}
