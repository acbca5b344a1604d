/*
 * Displays an HTML asset as text. newInstance stores the asset path under PARAM_ASSET_RES. After
 * the view exists, onViewCreated reads that path back and loads the asset text. HtmlLinkText then
 * converts it into styled, linked text that is set on the layout's textView.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.ViewUtils;
import common.core.annotation.ScreenName;
import lib.common.text.HtmlLinkText;

@ScreenName("Html")
public class HtmlFragment extends BaseFragment {
    /**
     * Filled from the arguments in onViewCreated; it stays null if the fragment has no arguments.
     */
    private String assetPath;

    public HtmlFragment() {
    }

    /**
     * @return A new instance of fragment HtmlFragment.
     */
    public static HtmlFragment newInstance(int title, String assetRes) {
        HtmlFragment fragment = new HtmlFragment();
        Bundle args = createPositionArgs(title);
        args.putString("PARAM_ASSET_RES", assetRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.html_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            assetPath = getArguments().getString("PARAM_ASSET_RES");
        }

        // Must run after the view exists, because setHtmlText looks the TextView up through
        // getView().
        setHtmlText();
    }

    private void setHtmlText() {
        TextView textView = (TextView) getView().findViewById(R.id.textView);
        // The raw asset text is converted in Html.FROM_HTML_MODE_COMPACT mode, which separates
        // block elements with single line breaks.
        CharSequence spanned = HtmlLinkText.fromHtml(getContext(),
                ViewUtils.readAssetText(getContext(), assetPath),
                Html.FROM_HTML_MODE_COMPACT);
        textView.setText(spanned);
    }
}
