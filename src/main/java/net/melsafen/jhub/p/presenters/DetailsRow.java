package net.melsafen.jhub.p.presenters;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

/**
 * Only passes the header and adapter on to ListRow.
 */
public class DetailsRow extends ListRow {
    public DetailsRow(HeaderItem headerItem, ObjectAdapter adapter) {
        super(headerItem, adapter);
    }
}
