// Stand-in for the PDF engine's page adapter (net.melsafen.jpdf): has no pages.
package net.melsafen.jpdf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import net.melsafen.jhub.task.Task;

public class MuPDFPageAdapter extends BaseAdapter {
    /**
     * Ignores all four arguments; the real adapter keeps them for its page views.
     */
    public MuPDFPageAdapter(Context context, FilePicker.FilePickerSupport support, MuPDFCore core, Task task) {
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return new View(parent.getContext());
    }
}
