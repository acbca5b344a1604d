/*
 * Lists SonContent entries as buttons in a grid dialog and reports the one the user taps. The
 * constructor sets the title, hides the description and button row, and gives the recycler an
 * adapter over the passed list. Each view holder keeps its bound item and position, so a tap can
 * call the listener and then close the dialog.
 */
package net.melsafen.jhub.views;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonContent;
import lib.common.text.TextFormatter;

public class SonDialog extends Dialog {

    private OnSonSelectedListener listener;


    public interface OnSonSelectedListener {

        /**
         * position is the adapter index of the tapped row.
         */
        void onSonSelected(int position, SonContent son);
    }

    public SonDialog(Context context, String mainTitle, List<SonContent> sons, OnSonSelectedListener onSonSelectedListener) {
        super(context, R.style.dialogpal_theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_recycler);
        setCancelable(true);
        listener = onSonSelectedListener;

        ((TextView) findViewById(R.id.dialog_title)).setText(mainTitle);
        findViewById(R.id.dialog_desc).setVisibility(View.GONE);
        // Only the list stays visible. setCancelable(true) above still lets the dialog close
        // without a choice.
        findViewById(R.id.linDialogButtons).setVisibility(View.GONE);

        AutofitGridRecyclerView rv = getRecyclerView();
        // Tells RecyclerView that changes to the items do not change its own size.
        rv.setHasFixedSize(true);

        SonAdapter sonAdapter = new SonAdapter(sons);
        rv.setAdapter(sonAdapter);


    }

    public AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
    }


    private class SonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Button button;
        private TextView titleView;
        private TextView descView;
        private SonContent son;
        private int position;

        private SonViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.thumbTitle);
            // The title line is always hidden; the button text carries the title.
            titleView.setVisibility(View.GONE);
            descView = (TextView) view.findViewById(R.id.thumbDesc);
            button = (Button) view.findViewById(R.id.btn);
            button.setOnClickListener(this);
        }

        public void bind(int position, SonContent son) {
            this.son = son;
            this.position = position;

            // Items without an action get the buy label first, e.g. the buy string, a space, and
            // then the formatted title.
            if (son.getAction() != null) {
                button.setText(TextFormatter.format(son.getTitle()));
            } else {
                String title = getContext().getString(R.string.buy).concat(" ").concat(TextFormatter.format(son.getTitle()));
                button.setText(title);
            }
            // The description row is shown only when the item has one, and hidden again otherwise,
            // since holders are reused.
            if (son.getDescription() != null) {
                descView.setText(TextFormatter.format(son.getDescription()));
                descView.setVisibility(View.VISIBLE);
            } else {
                descView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // Passes the item and position stored by the last bind.
                listener.onSonSelected(position, son);

            }
            // The dialog closes after any tap, with or without a listener.
            dismiss();

        }
    }

    private class SonAdapter extends RecyclerView.Adapter<SonViewHolder> {

        private List<SonContent> sons;

        public SonAdapter(List<SonContent> sons) {
            // The list is kept by reference; getItemCount reads its current size.
            this.sons = sons;
        }

        @Override
        public void onBindViewHolder(SonViewHolder holder, int position) {
            holder.bind(position, sons.get(position));
        }

        @Override
        public int getItemCount() {
            return sons.size();
        }

        @Override
        public SonViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // Rows are inflated without being attached, because RecyclerView adds them itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sub_dialog_list_row, parent, false);
            return new SonViewHolder(view);
        }

    }
}
