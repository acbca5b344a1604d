// Stand-in for the EPUB engine's tree list adapter (org.geometerplus.*, under the name the callers
// use): binds itself to the list, hands item taps to d(...), and lists nothing.
package org.geometerplus.android.fbreader;

import android.widget.BaseAdapter;
import android.widget.ListView;
import android.view.View;

import engine.lib.base.core.tree.Tree;

public abstract class a extends BaseAdapter implements View.OnCreateContextMenuListener {
    protected a(ListView list, Tree<?> root) {
        list.setAdapter(this);
        list.setOnCreateContextMenuListener(this);
        list.setOnItemClickListener((parent, view, position, id) -> d((Tree<?>) getItem(position)));
    }

    /** Selects an item, none here. */
    public void e(Tree<?> item) {
    }

    /** Whether an item is expanded. */
    public boolean b(Tree<?> item) {
        return false;
    }

    /** Opens or closes a tapped item with children; true when it did. */
    protected boolean d(Tree<?> item) {
        return false;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
