/*
 * Dashboard screen that adds a horizontal menu of content categories on top of DashboardActivity.
 * onCreate lets the superclass build the screen, then fills the menu_recycler list through
 * MenuAdapter with the seven fixed entries from checkAppUpdate. Each MenuViewHolder keeps the
 * MenuItem2 it was last bound to. A tap on its card asks that item to build a launch intent for
 * its category key and to start it with a transition from the tapped view.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.ViewUtils;

@ScreenName("ParsHubDashboard")
public class DashboardActivity2 extends DashboardActivity {

    /**
     * The empty body replaces the superclass version of this hook, so nothing runs here.
     */
    @Override
    public void initContent() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The recycler is looked up again on each call, so menu_recycler must exist in the layout
        // once super.onCreate returns, or these calls throw.
        MenuAdapter menuAdapter = new MenuAdapter(this, checkAppUpdate());
        checkVersionChange().setHasFixedSize(true);
        // reverseLayout is true, so item 0 sits at the opposite edge from a normal horizontal
        // list: the right edge in a left-to-right layout.
        checkVersionChange().setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, true));
        checkVersionChange().setAdapter(menuAdapter);
        // With nested scrolling off, the menu's scrolling does not take part in nested scrolling
        // with an enclosing scrolling parent.
        checkVersionChange().setNestedScrollingEnabled(false);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.ph_dashboard_activity;
    }


    /**
     * Arguments follow the constructor order of title, icon, colour, key. The first entry is
     * titled wall, uses the more icon and the global colour, and opens the GLOBAL category. The
     * list order is the adapter order.
     */
    private List<MenuItem2> checkAppUpdate() {
        List<MenuItem2> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem2(R.string.wall, R.drawable.ic_dashboard_more_black, R.color.global_first_color, "GLOBAL"));
        menuItems.add(new MenuItem2(R.string.appstore, R.drawable.ic_dashboard_app_black, R.color.app_first_color, "APP"));
        menuItems.add(new MenuItem2(R.string.game, R.drawable.ic_dashboard_game_black, R.color.game_first_color, "GAME"));
        menuItems.add(new MenuItem2(R.string.mediahub, R.drawable.ic_dashboard_music_black, R.color.jm_first_color, "MUSIC"));
        menuItems.add(new MenuItem2(R.string.movie, R.drawable.ic_dashboard_movie_black, R.color.jf_first_color, "MOVIE"));
        menuItems.add(new MenuItem2(R.string.library, R.drawable.ic_dashboard_book_black, R.color.jb_first_color, "BOOK"));
        menuItems.add(new MenuItem2(R.string.audio_book, R.drawable.ic_dashboard_abook_black, R.color.jab_first_color, "ABOOK"));
        return menuItems;
    }

    private RecyclerView checkVersionChange() {
        return (RecyclerView) this.findViewById(R.id.menu_recycler);
    }

    private class MenuAdapter extends RecyclerView.Adapter<MenuViewHolder> {
        protected List<MenuItem2> items = new ArrayList<>();
        protected Context context;

        public MenuAdapter(Context context, List<MenuItem2> items) {
            this.items = items;
            this.context = context;
        }

        @Override
        public void onBindViewHolder(MenuViewHolder menuViewHolder, int i) {
            MenuItem2 menuItem = items.get(i);
            // The holder must be bound before the next line, which reads the category key through
            // the holder's item rather than through menuItem.
            menuViewHolder.bind(menuItem);

            menuViewHolder.cardSelector.setBackgroundResource(ViewUtils.backgroundRes(menuViewHolder.item.categoryKey));
            menuViewHolder.titleView.setText(menuItem.titleRes);
            menuViewHolder.iconView.setImageResource(menuItem.iconRes);
            // The icon is tinted with the item's colour resource, resolved against the adapter's
            // context.
            menuViewHolder.iconView.setColorFilter(ContextCompat.getColor(
                    getContext(), menuItem.colorRes));

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The view is inflated without a parent, so the root's layout_ attributes are not
            // applied and the layout manager's default params are used instead.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard_menu_online, null);

            return new MenuViewHolder(v);
        }

        public Context getContext() {
            return context;
        }
    }

    private class MenuViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        protected View cardSelector;
        protected TextView titleView;
        protected ImageView iconView;

        private MenuItem2 item;

        public MenuViewHolder(final View itemView) {
            super(itemView);
            cardSelector = itemView.findViewById(R.id.cardSelector);
            // Only the card view receives clicks, not the whole item view.
            cardSelector.setOnClickListener(this);
            titleView = (TextView) itemView.findViewById(R.id.textTitleFa);
            iconView = (ImageView) itemView.findViewById(R.id.imgIcon);
        }

        /**
         * Holders are recycled, so item points at the entry from the latest onBindViewHolder call,
         * and onClick acts on that entry.
         */
        public void bind(MenuItem2 item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            item.openCategory(v);
        }
    }

    private class MenuItem2 {

        private int titleRes;
        private int colorRes;
        private int iconRes;
        private String categoryKey;

        MenuItem2(int titleRes, int iconRes, int colorRes, String categoryKey) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.colorRes = colorRes;
            this.categoryKey = categoryKey;
        }

        /**
         * The parameter receives the item's category key from openCategory. GLOBAL opens
         * DWallActivity directly with PARAM_THEME set to GLOBAL, which is the extra that
         * ActivityThemeHelper.applyTheme reads. Any other key, for example GAME, goes to
         * ViewUtils.createThemeIntent with false as its last argument.
         */
        private Intent buildLaunchIntent(String errorAction) {
            Intent intent;

            if ("GLOBAL".equals(this.categoryKey)) {
                intent = new Intent(DashboardActivity2.this, DWallActivity.class);
                intent.putExtra("PARAM_THEME", "GLOBAL");
            } else {
                intent = ViewUtils.createThemeIntent(DashboardActivity2.this, errorAction, false);
            }

            return intent;
        }

        private void openCategory(View transitionView) {
            // The tapped card is passed as the view the transition starts from.
            ViewUtils.startWithTransition(DashboardActivity2.this, buildLaunchIntent(this.categoryKey), transitionView);
        }

    }

}
