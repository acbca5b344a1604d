package net.melsafen.jhub.p.presenters;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

/**
 * Only passes the header and adapter on to ListRow.
 */
public class AdsRowItem extends ListRow {
    public AdsRowItem(HeaderItem headerItem, ObjectAdapter adapter) {
        super(headerItem, adapter);
    }
}
