/*
 * Binds the header of an update list and chooses one of three states on each bind. With a nonzero
 * update count, it shows the localized count and either a download-all or a cancel-all button.
 * With a zero count and no item at position 63, it shows a no-updates message with both buttons
 * hidden. Otherwise the header collapses. Button taps go to UpdateActionListener.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.util.UpdateItem;
import net.melsafen.jhub.util.ViewUtils;
import lib.common.text.TextFormatter;

public class UpdateAllViewHolder extends BaseViewHolder {

    private TextView updateCountView;
    private Button downloadAllButton;
    private Button cancelAllButton;
    private UpdateActionListener listener;

    public UpdateAllViewHolder(View itemView, UpdateActionListener listener) {
        super(itemView);
        this.listener = listener;

        updateCountView = (TextView) itemView.findViewById(R.id.updateNumber);
        downloadAllButton = (Button) itemView.findViewById(R.id.btnDownloadAll);
        cancelAllButton = (Button) itemView.findViewById(R.id.btnCancelAll);
    }

    /**
     * Returns true as soon as any item's position equals 63; an empty list gives false.
     */
    private boolean containsUpdate(List<UpdateItem> updateItems) {
        for (UpdateItem updateItem : updateItems) {
            if (updateItem.getPosition() == 63)
                return true;
        }
        return false;
    }

    public void bind(List<UpdateItem> updateItems) {
        // One new listener per bind serves both buttons and reports according to which view was
        // tapped.
        ButtonClickListener buttonClickListener = new ButtonClickListener();
        downloadAllButton.setOnClickListener(buttonClickListener);
        cancelAllButton.setOnClickListener(buttonClickListener);

        if (JHubApp.me.getUpdateCount(false) != 0) {
            setExpanded(true);
            // The count comes from JHubApp, not from the list size; a count of 3 becomes the
            // localized digit followed by the update_available text.
            updateCountView.setText(TextFormatter.localizeDigits(String.valueOf(JHubApp.me.getUpdateCount(false))).concat(" ").concat(context.getString(R.string.update_available)));

            // offer "download all" only when none of the updates is already downloading
            boolean allowDownload = true;
            // A single update that is already downloading, matched by uuid and version, is enough
            // to swap download-all for cancel-all; entries without update data are skipped.
            for (UpdateItem updateItem : updateItems) {
                if (updateItem.getUpdateData() != null &&
                        DownloadManager.getInstance().findDownload(updateItem.getUpdateData().getUuid().longValue(), updateItem.getUpdateData().getVersion()) != null) {
                    allowDownload = false;
                    break;
                }
            }

            // The two buttons are always set opposite to each other, so exactly one of them is
            // visible in this state.
            ViewUtils.setVisibility(downloadAllButton, allowDownload ? View.VISIBLE : View.GONE);
            ViewUtils.setVisibility(cancelAllButton, allowDownload ? View.GONE : View.VISIBLE);

        } else if (!containsUpdate(updateItems)) {
            setExpanded(true);
            updateCountView.setText(context.getString(R.string.no_app_or_game_update));

            downloadAllButton.setVisibility(View.GONE);
            cancelAllButton.setVisibility(View.GONE);

        } else {
            setExpanded(false);
        }

    }

    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.equals(downloadAllButton)) {
                listener.onDownloadAll();

            } else if (v.equals(cancelAllButton)) {
                listener.onCancelAll();

            }
        }
    }

    public interface UpdateActionListener {
        void onDownloadAll();

        void onCancelAll();
    }
}
