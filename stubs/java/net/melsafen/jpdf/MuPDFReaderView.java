// Stand-in for the PDF engine's paging reader view (net.melsafen.jpdf): a plain FrameLayout that
// keeps its adapter and page index and shows no page.
package net.melsafen.jpdf;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class MuPDFReaderView extends FrameLayout {
    private Adapter adapter;
    private int index;

    public MuPDFReaderView(Context context) {
        super(context);
    }

    protected void onTapMainDocArea() {
    }

    protected void onDocMotion() {
    }

    protected void onHit(MuPDFView.Hit item) {
    }

    protected void onMoveToChild(int index) {
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public View getDisplayedView() {
        return null;
    }

    public int getDisplayedViewIndex() {
        return index;
    }

    public void setDisplayedViewIndex(int index) {
        this.index = index;
    }

    public void refresh(boolean reflow) {
    }
}
