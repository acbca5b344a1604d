package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.view.View;

import net.melsafen.jhub.jstore.activity.DWallActivity;

/**
 * The dashboard's wall row: a tap opens the wall of the people one follows.
 */
public class DwallRowHolder extends BaseViewHolder implements View.OnClickListener {

    public DwallRowHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        context.startActivity(new Intent(context, DWallActivity.class));
    }
}
