/*
 * Shows a browse header's name at the fixed, dimmed alpha of an unselected leanback header. The
 * alpha is set only in the constructor, so bind changes just the text.
 */
package net.melsafen.jhub.tv.viewHolder;

import android.content.Context;
import android.widget.TextView;

import androidx.leanback.widget.HeaderItem;

import net.melsafen.jhub.charkhune.R;

public class DimmableHeaderViewHolder extends BindableLayoutView<HeaderItem> {

	private TextView headerLabel;

	public DimmableHeaderViewHolder(Context context) {
		super(context);
		headerLabel = findViewById(R.id.header_label);
		// Use the alpha of an unselected browse header
		setAlpha(context.getResources().getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1));
	}


	public void bind(HeaderItem header) {
		headerLabel.setText(header.getName());
	}

	@Override
	public int getLayoutResource() {
		return R.layout.tv_header_title;
	}

}
