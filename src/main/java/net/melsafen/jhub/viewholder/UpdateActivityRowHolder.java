/*
 * Binds an UpdateItem to a row and checks the installed package against the update's version each
 * time the row is drawn. PackageManager supplies the icon and the installed version code, and the
 * listener is told when the update is no longer needed. The row keeps the last bound item, and
 * both updateView and the button click read it.
 */
package net.melsafen.jhub.viewholder;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.util.UpdateItem;

/**
 * One app with an update: its icon, title and new version, and a button that asks for the update.
 * A row whose package is already at the new version asks the list to drop it.
 */
public class UpdateActivityRowHolder extends BaseViewHolder implements View.OnClickListener {

    public interface UpdateRowListener {
        void onUpdate(UpdateData updateData);

        void onRemoveIfInstalled(UpdateData updateData);
    }

    private final UpdateRowListener listener;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView versionView;
    private UpdateItem item;

    public UpdateActivityRowHolder(View itemView, UpdateRowListener listener) {
        super(itemView);
        this.listener = listener;
        iconView = itemView.findViewById(R.id.imgThumb);
        titleView = itemView.findViewById(R.id.thumbTitle);
        versionView = itemView.findViewById(R.id.thumbDesc);
        Button updateButton = itemView.findViewById(R.id.btnDownload);
        updateButton.setOnClickListener(this);
    }

    public void bind(UpdateItem item) {
        this.item = item;
        updateView();
    }

    /**
     * Public so the list can redraw the row after an install without binding it again. It needs
     * bind to have run first.
     */
    public void updateView() {
        UpdateData data = item.getUpdateData();
        titleView.setText(data.getTitle());
        versionView.setText(data.getVersionName());
        try {
            // Flag 0 asks for the basic package info only, which is enough for the icon and
            // versionCode.
            PackageInfo info = context.getPackageManager().getPackageInfo(data.getPackageName(), 0);
            iconView.setImageDrawable(info.applicationInfo.loadIcon(context.getPackageManager()));
            // Example: installed code 42 with update version 42 or 41 asks for removal, while
            // installed 41 with update 42 keeps the row. A null update version never removes.
            if (data.getVersion() != null && info.versionCode >= data.getVersion())
                listener.onRemoveIfInstalled(data);
        } catch (PackageManager.NameNotFoundException e) {
            // The package is not installed, so the row shows a placeholder icon and stays in the
            // list.
            iconView.setImageResource(R.drawable.placeholder);
        }
    }

    @Override
    public void onClick(View v) {
        listener.onUpdate(item.getUpdateData());
    }
}
