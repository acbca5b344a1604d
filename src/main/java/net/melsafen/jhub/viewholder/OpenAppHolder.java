/*
 * The enter button opens another screen through a view intent addressed to a fixed package.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.Constants;

public class OpenAppHolder extends BaseViewHolder implements View.OnClickListener {

    public OpenAppHolder(View itemView) {
        super(itemView);
        itemView.findViewById(R.id.btnEnter).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("net.melsafen.jhub.charkhune");
        // The URI joins the scheme from string resources, the host APP, the API version as
        // uuidString, and downloadImmediately=true.
        intent.setData(Uri.parse(
                context.getString(R.string.schemeName) +
                        "://APP?uuidString=" + Constants.apiVersion +
                        "&downloadImmediately=true")
        );

        context.startActivity(intent);
    }
}
