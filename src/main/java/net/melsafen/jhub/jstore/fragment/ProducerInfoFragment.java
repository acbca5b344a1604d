/*
 * Shows a producer's short and long descriptions. onCreateView reads the producer from the
 * arguments, and onViewCreated hides each description block when its text is empty and fills and
 * shows it otherwise.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonProducer;

@ScreenName("ProducerInfo")
public class ProducerInfoFragment extends BaseFragment {
    private SonProducer producer;

    public static ProducerInfoFragment newInstance(int position, SonProducer sonProducer) {
        ProducerInfoFragment fragment = new ProducerInfoFragment();

        Bundle args = BaseFragment.createPositionArgs(position);
        args.putSerializable("sonProducer", sonProducer);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // newInstance must have stored the producer; otherwise the field is null and onViewCreated
        // fails.
        producer = (SonProducer) getArguments().getSerializable("sonProducer");
        return inflater.inflate(R.layout.producer_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView textShortDescription = (TextView) view.findViewById(R.id.textShortDescription);
        TextView textDescription = (TextView) view.findViewById(R.id.textDescription);

        // Each block is set to GONE or VISIBLE explicitly, so its state does not depend on the
        // layout's default. TextUtils.isEmpty treats null and "" alike.
        if (TextUtils.isEmpty(producer.getShortDesc())) {
            view.findViewById(R.id.linShortDescription).setVisibility(View.GONE);
        } else {
            textShortDescription.setText(producer.getShortDesc());
            view.findViewById(R.id.linShortDescription).setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(producer.getDescription())) {
            view.findViewById(R.id.linDescription).setVisibility(View.GONE);
        } else {
            textDescription.setText(producer.getDescription());
            view.findViewById(R.id.linDescription).setVisibility(View.VISIBLE);
        }
    }
}
