package net.melsafen.jhub.tv.viewHolder;

import android.content.Context;
import android.widget.TextView;

import androidx.leanback.widget.f0;

import net.melsafen.jhub.charkhune.R;

public class HeaderLabelViewHolder extends BindableLayoutView<f0> {

	private TextView headerLabel;

	public HeaderLabelViewHolder(Context context) {
		super(context);
		// The label takes focus in neither touch nor key mode, so focus moves past it.
		setFocusable(false);
		setFocusableInTouchMode(false);
		headerLabel = findViewById(R.id.header_label);
	}

	public void bind(f0 header) {
		headerLabel.setText(header.c());
	}

	@Override
	public int getLayoutResource() {
		return R.layout.tv_row_header_title;
	}

}
