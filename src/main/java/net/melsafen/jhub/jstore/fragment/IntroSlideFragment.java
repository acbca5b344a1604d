package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import common.core.annotation.ScreenName;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;

/**
 * A single intro slide whose content all comes from the arguments built in newInstance.
 */
@ScreenName("IntroSlide")
public class IntroSlideFragment extends BaseFragment {

    /**
     * Factory method to create a new instance of IntroSlideFragment with specific content.
     *
     * @param position the position of the slide
     * @param welcome optional welcome/header text
     * @param title the main title of the slide
     * @param subtitle descriptive subtext
     * @param imgRes the drawable resource ID for the slide image
     * @param isLastPage whether this is the final slide in the intro sequence
     * @return a configured IntroSlideFragment instance
     */
    public static IntroSlideFragment newInstance(int position, String welcome, String title, String subtitle,
                                                 Integer imgRes, Boolean isLastPage) {
        IntroSlideFragment introSlideFragment = new IntroSlideFragment();
        // Position-only args, so findByPosition can locate the slide.
        Bundle args = BaseFragment.createPositionArgs(position);
        args.putString("welcome", welcome);
        args.putString("title", title);
        args.putString("subtitle", subtitle);
        // imgRes and isLastPage are unboxed by putInt and putBoolean, so passing null for either
        // throws NullPointerException.
        args.putInt("imgRes", imgRes);
        args.putBoolean("isLastPage", isLastPage);
        introSlideFragment.setArguments(args);
        return introSlideFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_sliding_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /* retrieve slide data from arguments */
        String welcome = getArguments().getString("welcome");
        String title = getArguments().getString("title");
        String subtitle = getArguments().getString("subtitle");
        Integer imgRes = getArguments().getInt("imgRes");
        Boolean isLastPage = getArguments().getBoolean("isLastPage");

        /* bind welcome text or hide if null */
        if (welcome != null)
            ((TextView) view.findViewById(R.id.textWelcome)).setText(TextFormatter.format(welcome));
        else {
            // Only welcome may be absent. Title and subtitle are passed to TextFormatter.format
            // without a null check.
            view.findViewById(R.id.textWelcome).setVisibility(View.GONE);
        }

        /* bind primary title and subtitle */
        ((TextView) view.findViewById(R.id.textTitle)).setText(TextFormatter.format(title));
        ((TextView) view.findViewById(R.id.textSubTitle)).setText(TextFormatter.format(subtitle));

        /* set the slide image resource */
        ((AppCompatImageView) view.findViewById(R.id.imgPic)).setImageResource(imgRes);

        /* apply specific alignment for the final slide */
        if (isLastPage)
            ((TextView) view.findViewById(R.id.textSubTitle)).setGravity(Gravity.RIGHT);
    }
}
