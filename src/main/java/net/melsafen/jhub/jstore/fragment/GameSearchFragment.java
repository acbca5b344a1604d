/*
 * A BoughtFragment whose list type is "GAME", which makes the shared list logic work on games.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import common.core.annotation.ScreenName;

@ScreenName(value = "GameSearch")
public class GameSearchFragment extends BoughtFragment {

	public GameSearchFragment() {

	}

	public static GameSearchFragment newInstance(int pageNumber) {
		GameSearchFragment fragment = new GameSearchFragment();
		// Only the position argument is stored.
		Bundle args = createPositionArgs(pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	String getListType() {
		return "GAME";
	}

}
