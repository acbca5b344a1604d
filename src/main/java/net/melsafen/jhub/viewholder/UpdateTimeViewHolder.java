/*
 * Shows when updates were last checked and a button to request a new check, and swaps that button
 * for a progress bar while the bound item is selected.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.UpdateItem;
import common.util.date.DateFormatter;
import lib.common.text.TextFormatter;

public class UpdateTimeViewHolder extends BaseViewHolder {

    private TextView updateTimeView;
    private ImageButton updateButton;
    private UpdateCheckListener listener;
    private ProgressBar progressBar;

    public UpdateTimeViewHolder(View itemView, UpdateCheckListener listener) {
        super(itemView);

        this.listener = listener;

        updateButton = (ImageButton) itemView.findViewById(R.id.btn_update);
        updateTimeView = (TextView) itemView.findViewById(R.id.updateTime);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressInline);

        // The click goes straight to the listener; the holder does not change its own views here.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateTimeViewHolder.this.listener.onUpdateRequested();
            }
        });
    }

    public void bind(UpdateItem updateItem) {
        // The preference holds the check time as epoch milliseconds in a string, because
        // Long.valueOf parses it into a Date; when no value is stored, the time view is hidden.
        String lastUpdateCheckTimestamp = PreferenceStore
                .getStringPref(context, "PREFS_LAST_UPDATE_CHECK_TIMESTAMP");
        if (lastUpdateCheckTimestamp != null) {
            updateTimeView.setVisibility(View.VISIBLE);

            // Only the hour and minute are shown, with the digits localized afterward, e.g. 14:05.
            SimpleDateFormat dateFormatter = new DateFormatter("HH:mm");
            updateTimeView.setText(TextFormatter.localizeDigits(dateFormatter.format(new Date(
                    Long.valueOf(lastUpdateCheckTimestamp)))));
        } else {
            updateTimeView.setVisibility(View.GONE);
        }

        // Exactly one of the button and the progress bar is visible; INVISIBLE keeps their space,
        // so the row does not shift.
        updateButton.setVisibility(updateItem.isSelected() ? View.INVISIBLE : View.VISIBLE);
        progressBar.setVisibility(!updateItem.isSelected() ? View.INVISIBLE : View.VISIBLE);
    }

    public interface UpdateCheckListener {
        void onUpdateRequested();
    }

}
