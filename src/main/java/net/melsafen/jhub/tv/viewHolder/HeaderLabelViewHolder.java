/*
 * Shows a header's name as a row label that cannot take focus in touch mode or otherwise. bind
 * only replaces the label text.
 */
package net.melsafen.jhub.tv.viewHolder;

import android.content.Context;
import android.widget.TextView;

import androidx.leanback.widget.HeaderItem;

import net.melsafen.jhub.charkhune.R;

public class HeaderLabelViewHolder extends BindableLayoutView<HeaderItem> {

	private TextView headerLabel;

	public HeaderLabelViewHolder(Context context) {
		super(context);
		setFocusable(false);
		setFocusableInTouchMode(false);
		headerLabel = findViewById(R.id.header_label);
	}

	public void bind(HeaderItem header) {
		headerLabel.setText(header.getName());
	}

	@Override
	public int getLayoutResource() {
		return R.layout.tv_row_header_title;
	}

}
