/*
 * Shows one screenshot at full size. newInstance puts the item uuid, version, screenshot index and
 * content type in the arguments. onViewCreated finds the LoaderScreenShotBig view and may load at
 * once; reload reads the arguments and starts loading. onDestroyView cancels the load for that
 * uuid.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.views.LoaderScreenShotBig;

@ScreenName( value = "Screenshot")
public class ScreenshotFragment extends BaseFragment {

	public static ScreenshotFragment newInstance(int num, int index, long itemId, long itemVersion, String category) {
		ScreenshotFragment fragment = new ScreenshotFragment();

		Bundle args = createPositionArgs(num);
		args.putInt("index", index);
		args.putLong("uuid", itemId);
		args.putLong("version", itemVersion);
		args.putString("contentType", category);
		fragment.setArguments(args);

		return fragment;
	}

	private LoaderScreenShotBig screenshotView;

	@Override
	public void reload() {
		// Must run after onViewCreated, which sets screenshotView; it reads every value from the
		// arguments and requests the "full" size.
		screenshotView.loadScreenShot(getArguments().getLong("uuid"), getArguments().getLong("version"), getArguments().getInt("index"),
                getArguments().getString("contentType"), "full");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.screen_shot_fragment, container, false);

		return rootView;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        screenshotView = (LoaderScreenShotBig) getView().findViewById(R.id.loaderImageView);

        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION"))
            reload();
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending load for this uuid before super.onDestroyView; the null check covers
        // a view that was never created.
        if (screenshotView != null)
            screenshotView.cancelLoad(getArguments().getLong("uuid"));
        super.onDestroyView();
    }
}
