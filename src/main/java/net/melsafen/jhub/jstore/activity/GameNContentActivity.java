/*
 * Reuses AppNContentActivity for games, changing only the purchase button's label.
 */
package net.melsafen.jhub.jstore.activity;

import net.melsafen.jhub.charkhune.R;

public class GameNContentActivity extends AppNContentActivity {

	@Override
	protected String getPurchaseLabel() {
		return getString(R.string.buy_this_game);
	}
}
