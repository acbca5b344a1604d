package net.melsafen.jhub.p.presenters;

import androidx.leanback.widget.j;

/**
 * Only passes the object on to j.
 */
public class ObjectRow extends j {

    public ObjectRow(Object obj) {
        super(obj);
    }
}
