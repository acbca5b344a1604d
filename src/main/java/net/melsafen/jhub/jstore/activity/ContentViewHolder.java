package net.melsafen.jhub.jstore.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.melsafen.jhub.charkhune.R;

/** The header of a content screen: its texts and buttons, and the paid state they are bound from. */
public class ContentViewHolder extends RecyclerView.ViewHolder {
    public TextView titleText, infoText, priceLabel, noticeText, versionText;
    public Button actionButton, secondaryButton, buyButton, sampleButton, downloadButton, wikiButton;
    public ImageView scheduleButton;
    public View extraView, sampleStatus;
    /** The same views under the names the app and movie screens use. */
    public TextView statusText, compatibilityNotice;
    public Button primaryButton;
    /** The content costs and is not free for this user; viewable: it may be opened without buying. */
    public boolean purchasable, viewable, needsSignCheck, isUpdatable;

    public ContentViewHolder(View v) {
        super(v);
        titleText = v.findViewById(R.id.textTitle);
        infoText = v.findViewById(R.id.textInfo);
        priceLabel = v.findViewById(R.id.textPrice);
        versionText = v.findViewById(R.id.textVersion);
        statusText = compatibilityNotice = noticeText = v.findViewById(R.id.textNotice);
        primaryButton = actionButton = v.findViewById(R.id.btnAction);
        secondaryButton = v.findViewById(R.id.btnSecondary);
        buyButton = v.findViewById(R.id.btnBuy);
        wikiButton = v.findViewById(R.id.btnEditWiki);
        sampleButton = v.findViewById(R.id.btnSample);
        downloadButton = v.findViewById(R.id.btnDownload);
        scheduleButton = v.findViewById(R.id.btnSchedule);
        extraView = v.findViewById(R.id.btnExtra);
        sampleStatus = v.findViewById(R.id.progressSample);
    }
}
