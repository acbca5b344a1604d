package net.melsafen.jhub.p.presenters;

import androidx.leanback.widget.DetailsOverviewRow;

/**
 * Only passes the object on to DetailsOverviewRow.
 */
public class ObjectRow extends DetailsOverviewRow {

    public ObjectRow(Object obj) {
        super(obj);
    }
}
