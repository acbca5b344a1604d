/*
 * Describes one ad block: its style string, display attributes and a list of SonItem entries. The
 * style drives three switches. getItemViewType maps it to a numeric view type, isValidType says
 * whether it is one of the handled styles, and prepareAds reshapes the item list for that style
 * and the available width. prepareAds changes the items list in place, so a second call inserts
 * another placeholder.
 */
package net.melsafen.jhub.json;

import android.content.Context;

import app.download.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;

public class SonAds extends SonSuccess {

    /**
     * One logger shared by all instances; only prepareAds writes to it, when reshaping fails.
     */
    private static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("SonAds");

    private Integer backColor;
    private String horizontalAlign;
    private Long id;
    private String intent;
    /**
     * Mutable list that prepareAds may insert into or replace with a trimmed copy.
     */
    private List<SonItem> items;
    private String preTitle;
    private Integer rowHeight;
    private Integer runtime;
    private Integer showTime;

    private SonBid sonBid;

    private String style;
    private String subTitle;
    private Integer textColor;
    private String title;
    private String verticalAlign;

    public Integer getBackColor() {
        return backColor;
    }

    public String getHorizontalAlign() {
        return horizontalAlign;
    }

    public Long getId() {
        return id;
    }

    public String getIntent() {
        return intent;
    }

    /**
     * Returns 26 for UnknownStyle and for any unlisted style, and a value from 400 to 413
     * otherwise. Some styles share a value: ListCornerPicture gives 407, like List. The default
     * label comes first but still applies only when no case matches. A null style makes the switch
     * throw NullPointerException.
     */
    public int getItemViewType() {
        switch (getStyle()) {
            default:
            case Style.UnknownStyle:
                return 26;
            case Style.Picture:
                return 400;
            case Style.PictureRound:
                return 401;
            case Style.RTBPicture:
                return 402;
            case Style.RTBPictureRound:
                return 403;
            case Style.List:
            case Style.ListCornerPicture:
                return 407;
            case Style.ListScroll:
            case Style.ListCornerPictureScroll:
                return 408;
            case Style.ListNestedScroll:
                return 409;
            case Style.ListCategoryNestedScroll:
                return 410;
            case Style.ListPictureScroll:
                return 411;
            case Style.ListPicture:
                return 412;
            case Style.TitlePicture:
                return 413;
            case Style.Journal:
                return 405;
            case Style.ItemJournal:
                return 404;
            case Style.ItemSingle:
                return 406;

        }
    }

    public List<SonItem> getItems() {
        return items;
    }

    public String getPreTitle() {
        return preTitle;
    }

    public Integer getRowHeight() {
        return rowHeight;
    }

    public Integer getRuntime() {
        return runtime;
    }

    public Integer getShowTime() {
        return showTime;
    }

    public SonBid getSonBid() {
        return sonBid;
    }

    public String getStyle() {
        return style;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public Integer getTextColor() {
        return textColor;
    }

    public String getTitle() {
        return title;
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    /**
     * True for exactly the sixteen styles that getItemViewType maps to something other than 26;
     * UnknownStyle and any other string give false. A null style throws NullPointerException.
     */
    public boolean isValidType() {
        switch (getStyle()) {
            default:
                return false;
            case Style.Picture:
            case Style.PictureRound:
            case Style.RTBPicture:
            case Style.RTBPictureRound:
            case Style.List:
            case Style.ListCornerPicture:
            case Style.ListScroll:
            case Style.ListCornerPictureScroll:
            case Style.ListNestedScroll:
            case Style.ListCategoryNestedScroll:
            case Style.ListPictureScroll:
            case Style.ListPicture:
            case Style.TitlePicture:
            case Style.Journal:
            case Style.ItemJournal:
            case Style.ItemSingle:
                return true;
        }
    }

    /**
     * Reshapes items for the current style and reports success. Styles that need no list work
     * return true with items untouched, and unknown styles return false. Any exception inside ends
     * in the catch, is logged and turns into false. Examples are a null style or items list, a
     * list that cannot be modified, or an empty list for ItemJournal.
     */
    public Boolean prepareAds(Context context, int width) {
        // Number of item cells that fit: the width divided by the store_recycler_items_width
        // dimension, rounded and never below 1. A width of 1080 with 300 px items gives 3.6, which
        // rounds to 4; a width of 0 gives 1.
        int maxItemCount = Math.max(1, Math.round((float)width / (float)context.getResources().getDimensionPixelSize(R.dimen.store_recycler_items_width)));

        try {
            switch (getStyle()) {
                case Style.Picture:
                case Style.PictureRound:
                case Style.RTBPicture:
                case Style.RTBPictureRound:
                case Style.Journal:
                case Style.TitlePicture:
                    break;
                case Style.List:
                    // Keeps only the first maxItemCount items; the subList view is copied into a
                    // new ArrayList so the kept list no longer depends on the old one.
                    if (getItems().size() > maxItemCount) {
                        setItems(new ArrayList(getItems().subList(0, maxItemCount)));
                    }
                    break;
                // ListScroll leaves items exactly as they are.
                case Style.ListScroll:
                    break;
                case Style.ListCornerPicture:
                    SonItem item = new SonItem();
                    item.setItemType(1);
                    getItems().add(0, item);
                    // Only the real items are counted (size minus the placeholder). The kept range
                    // does include the placeholder. With max 4 and 6 items, the list grows to 7
                    // and is cut to 3 entries: the placeholder plus 2 items, as the placeholder
                    // spans two cells. With max 1 or 2 only the placeholder is kept.
                    if (getItems().size() - 1 > maxItemCount) {
                        setItems(new ArrayList(getItems().subList(0, Math.max(1, maxItemCount - 1))));
                    }
                    break;
                case Style.ListCornerPictureScroll:
                case Style.ListNestedScroll:
                case Style.ListCategoryNestedScroll:
                    // These scrolling variants get the same type-1 placeholder at index 0 but are
                    // never trimmed.
                    SonItem itemScroll = new SonItem();
                    itemScroll.setItemType(1);
                    getItems().add(0, itemScroll);
                    break;
                case Style.ListPictureScroll:
                    // ListPictureScroll inserts a type-2 placeholder at the front instead, again
                    // without trimming.
                    SonItem item1 = new SonItem();
                    item1.setItemType(2);
                    getItems().add(0, item1);
                    break;
                case Style.ListPicture:
                    SonItem item2 = new SonItem();
                    item2.setItemType(2);
                    getItems().add(0, item2);
                    // Same trim as ListCornerPicture, but with a type-2 placeholder. With max 4
                    // and 5 items the list grows to 6 and is cut to 3 entries: the placeholder
                    // plus 2 items.
                    if (getItems().size() - 1 > maxItemCount) {
                        setItems(new ArrayList(getItems().subList(0, Math.max(1, maxItemCount - 1))));
                    }
                    break;
                case Style.ItemJournal:
                case Style.ItemSingle:
                    // Keeps only the first item; an empty list makes subList throw, which leads to
                    // the catch and a false result.
                    setItems(new ArrayList(getItems().subList(0, 1)));
                    break;
                // Unknown styles, including UnknownStyle, fail without logging.
                default:
                    return false;
            }
            return true;
        } catch (Exception e) {
            logger.error("unable to prepareAds", e);
        }
        // Reached only after a caught exception, which has already been logged.
        return Boolean.valueOf(false);
    }

    public void setBackColor(Integer backColor) {
        this.backColor = backColor;
    }

    public void setHorizontalAlign(String horizontalAlign) {
        this.horizontalAlign = horizontalAlign;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    /**
     * Replaces the list reference; prepareAds uses this to swap in trimmed copies.
     */
    public void setItems(List<SonItem> items) {
        this.items = items;
    }

    public void setPreTitle(String preTitle) {
        this.preTitle = preTitle;
    }

    public void setRowHeight(Integer rowHeight) {
        this.rowHeight = rowHeight;
    }

    public void setRuntime(Integer runtime) {
        this.runtime = runtime;
    }

    public void setShowTime(Integer showTime) {
        this.showTime = showTime;
    }

    public void setSonBid(SonBid sonBid) {
        this.sonBid = sonBid;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTextColor(Integer textColor) {
        this.textColor = textColor;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    /**
     * Style names used as switch labels; each value equals its constant name. All three switches
     * match on these exact strings, so changing a value changes which styles match.
     */
    public class Style {

        public static final String ItemJournal = "ItemJournal";
        public static final String ItemSingle = "ItemSingle";
        public static final String Journal = "Journal";
        public static final String List = "List";
        public static final String ListCategoryNestedScroll = "ListCategoryNestedScroll";
        public static final String ListCornerPicture = "ListCornerPicture";
        public static final String ListCornerPictureScroll = "ListCornerPictureScroll";
        public static final String ListNestedScroll = "ListNestedScroll";
        public static final String ListPicture = "ListPicture";
        public static final String ListPictureScroll = "ListPictureScroll";
        public static final String ListScroll = "ListScroll";
        public static final String Picture = "Picture";
        public static final String PictureRound = "PictureRound";
        public static final String RTBPicture = "RTBPicture";
        public static final String RTBPictureRound = "RTBPictureRound";
        public static final String TitlePicture = "TitlePicture";
        public static final String UnknownStyle = "UnknownStyle";

        public Style() {

        }
    }

}
