package net.melsafen.jhub.p.presenters;

import androidx.leanback.widget.f0;
import androidx.leanback.widget.o0;
import androidx.leanback.widget.q0;

/**
 * Only passes the header and adapter on to o0.
 */
public class DetailsRow extends o0 {
    public DetailsRow(f0 headerItem, q0 adapter) {
        super(headerItem, adapter);
    }
}
