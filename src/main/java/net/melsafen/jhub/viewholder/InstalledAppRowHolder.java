/*
 * Shows one installed app in a reusable row. Clicks on the whole card and on the more button both
 * come to one onClick, which forwards the last bound DrawerItem to one of two listener callbacks.
 * bind must run before a click, or the listener gets a null app.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.DrawerItem;

/**
 * One installed app: icon, title and package. A tap opens its store page, the more button its
 * menu.
 */
public class InstalledAppRowHolder extends BaseViewHolder implements View.OnClickListener {

    public interface ActionListener {
        void showAppMenu(DrawerItem app, View view);

        void openMarketPage(DrawerItem app, View view);
    }

    private final ActionListener listener;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView detailView;
    private final View moreButton;
    private DrawerItem app;

    public InstalledAppRowHolder(View itemView, ActionListener listener) {
        super(itemView);
        this.listener = listener;
        iconView = itemView.findViewById(R.id.imgThumb);
        titleView = itemView.findViewById(R.id.thumbTitle);
        detailView = itemView.findViewById(R.id.thumbDesc);
        moreButton = itemView.findViewById(R.id.btn_row_more);
        moreButton.setOnClickListener(this);
        // Card taps are handled here rather than on itemView, so cardSelector sets the tappable
        // area.
        itemView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    public void bind(DrawerItem app) {
        this.app = app;
        iconView.setImageDrawable(app.icon);
        titleView.setText(app.subtitle);
        detailView.setText(app.detail);
    }

    @Override
    public void onClick(View v) {
        // The click source is told apart by identity: the more button opens the menu, and any
        // other registered view opens the store page.
        if (v == moreButton)
            listener.showAppMenu(app, v);
        else
            listener.openMarketPage(app, v);
    }
}
