/*
 * Supplies an expandable list with top-level GroupItem rows, each holding its own ChildItem rows,
 * and the list reads them only when it asks for counts and views. getGroupView and getChildView
 * inflate a row only when no recycled view is passed in. They then reset every field of the row,
 * because a reused view still shows the previous row's icon, badge, arrows or value. The badge
 * number and the group list are plain fields replaced by their setters, so a change appears the
 * next time the rows are bound.
 */
package net.melsafen.jhub.views.animatedExpandableList;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonWallet;

/**
 * The menu of the drawer: groups with an icon, some opening into child rows. The first group
 * carries the count given as userId (the pending updates) as a badge; a balance row shows its
 * amount and unit.
 */
public class DrawerListAdapter extends BaseExpandableListAdapter {

    /**
     * One top-level row. Its children list is created empty and filled through getChildren, as
     * there is no setter for it.
     */
    public static class GroupItem {
        private int iconResId;
        private String title;
        /**
         * Starts true, and it only decides whether getGroupView shows the expand and collapse
         * arrows.
         */
        private boolean expandable = true;
        private final List<ChildItem> children = new ArrayList<>();

        public void setIconResId(int iconResId) {
            this.iconResId = iconResId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setExpandable(boolean expandable) {
            this.expandable = expandable;
        }

        public List<ChildItem> getChildren() {
            return children;
        }
    }

    public static class ChildItem {
        private final String key;
        private String value;

        /**
         * Leaves value null, so getChildView hides the value text.
         */
        public ChildItem(String key) {
            this.key = key;
        }

        /**
         * Shows the wallet's credit with type 0, so it is never given a minus sign; a null credit
         * gives a row with no value.
         */
        public ChildItem(String key, String unit, SonWallet wallet) {
            this(key, unit, 0, wallet.getCredit());
        }

        /** type 10 is a debt, shown as a negative amount. */
        public ChildItem(String key, String unit, int type, Long amount) {
            this.key = key;
            // For example, type 10 with amount 2500 and unit "T" gives "-2500 T", and any other
            // type gives "2500 T"; a null amount leaves value null.
            if (amount != null)
                value = (type == 10 ? "-" : "") + amount + " " + unit;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Holds the caller's list itself rather than a copy, so edits made to that list later are seen
     * here.
     */
    private List<GroupItem> groups = new ArrayList<>();
    /**
     * Shown as the badge of group 0 when it is above zero; null or zero hides it.
     */
    private Integer userId;

    public DrawerListAdapter(Integer userId) {
        this.userId = userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setGroups(List<GroupItem> groups) {
        this.groups = groups;
    }

    public GroupItem getGroupItem(int groupPosition) {
        return groups.get(groupPosition);
    }

    public ChildItem getChildItem(int groupPosition, int childPosition) {
        return groups.get(groupPosition).children.get(childPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupItem(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildItem(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_drawer_group, parent, false);
        GroupItem item = groups.get(groupPosition);
        ((ImageView) view.findViewById(R.id.imgPic)).setImageResource(item.iconResId);
        ((TextView) view.findViewById(R.id.textTitle)).setText(item.title);
        TextView badge = view.findViewById(R.id.textBadge);
        // Only group 0 can carry the badge: with userId 3 it shows "3", and with null, 0 or a
        // negative value it is hidden. Visibility is set in both cases because the view may be
        // recycled from a row that showed the badge.
        boolean showBadge = groupPosition == 0 && userId != null && userId > 0;
        badge.setVisibility(showBadge ? View.VISIBLE : View.GONE);
        if (showBadge)
            badge.setText(String.valueOf(userId));
        // A group that is not expandable hides both arrows. Otherwise exactly one shows: imgExpand
        // while the group is open and imgCollpase while it is closed.
        view.findViewById(R.id.imgExpand).setVisibility(item.expandable && isExpanded ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.imgCollpase).setVisibility(item.expandable && !isExpanded ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_drawer_child, parent, false);
        ChildItem item = getChildItem(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.textTitle)).setText(item.key);
        TextView valueView = view.findViewById(R.id.textValue);
        // setText runs even for a null value, so a recycled row drops its old text before being
        // hidden.
        valueView.setText(item.value);
        valueView.setVisibility(item.value != null ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
