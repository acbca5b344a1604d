package net.melsafen.jhub.ui;

import net.melsafen.jhub.content.model.PageThumb;

/**
 * Delivers a page thumbnail together with an accompanying event object.
 */
public interface PageThumbListener {
    public void onPage(PageThumb pageThumb, g.a.g.b_2 event);
}
