/*
 * Pages through the signed-in user's payments. fetchPage replaces any running PaymentsTask. The
 * task sends the ticket from the host ProfileSlidingTabsActivity with the adapter's page size and
 * page number. The reply is shown, and the list is marked exhausted when it is shorter than a
 * page. PaymentAdapter asks for the next page itself while binding rows near the end, and it binds
 * each payment into a horizontal card.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonPayment;
import net.melsafen.jhub.json.SonPaymentList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.PaymentHolder;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@ScreenName("PaymentProfile")
public class PaymentProfileFragment extends PagedGridFragment {

    /**
     * Only a position goes into the arguments; the payment owner is taken from the host activity's
     * ticket at request time.
     */
    public static Fragment newInstance(int position) {
        Fragment fragment = new PaymentProfileFragment();
        fragment.setArguments(BaseFragment.createPositionArgs(position));
        return fragment;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_item_payment);
    }

    @Override
    public void fetchPage() {
        // Skips work while inactive and cancels any earlier payments request first.
        if (!isActive())
            return;

        showRetry(false, null);

        if (loadTask2 != null)
            loadTask2.cancel(true);
        loadTask2 = new PaymentsTask();
        loadTask2.execute();
    }

    protected String getToken() {
        // Returns null while inactive; otherwise returns the host's ticket, and a host of another
        // type throws ClassCastException.
        if (!isActive())
            return null;
        return ((ProfileSlidingTabsActivity) getActivity()).getTicket();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bought_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter starts empty and the grid uses the base class's span size lookup. Loading
        // starts here only with the load-on-creation flag.
        AutofitGridRecyclerView mRecyclerView = getRecyclerView();
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(new PaymentAdapter(new ArrayList<>()));

        mRecyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
            reload();
        }
    }

    private class PaymentAdapter extends PagedAdapter<BaseViewHolder, SonPayment> {
        public PaymentAdapter(ArrayList<SonPayment> payments) {
            super(payments);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // request the next page when nearing the end of the list
            if (position == getItemCount() - getPageSize() / getLoadThreshold()) {
                loadMore();
            }

            // Only PaymentHolder rows get data; the progress row is left unbound.
            if (holder instanceof PaymentHolder) {
                SonPayment payment = items.get(position);
                ((PaymentHolder) holder).bind(payment);
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View view;

            // The switch value is the view type from getItemViewType: 20 gives the inline progress
            // row and 95 a payment card. Other values return null.
            switch (position) {
                case 20:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.merge_inline_progress, getRecyclerView(), false);
                    return new BaseViewHolder(view);
                case 95:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_card_horizontal, parent, false);
                    return new PaymentHolder(view);
            }

            return null;
        }

        @Override
        public int getItemViewType(int position) {
            // Items of type 20 keep 20; every other item is a payment card, type 95.
            SonSuccess product = items.get(position);
            if (product.getItemType() == 20)
                return 20;

            return 95;
        }
    }

    protected class PaymentsTask extends LoadTask<Void, Void, SonPaymentList> {
        @Override
        protected SonPaymentList doInBackground(Void... voids) {
            JHubApi jHubClient = JHubServiceClient.parsePublicKey();
            // Page size and page both come from the adapter, so the request matches what the
            // adapter expects.
            return jHubClient.listPayments(getToken(), getPagedAdapter().getPageSize(), getPagedAdapter().getPage());
        }

        @Override
        protected void onSuccess(SonPaymentList result) {
            // The payment list must be non-null, since its size is read. With page size 20, a
            // reply of 7 payments marks the list exhausted.
            if (result.getPayments().size() < getPagedAdapter().getPageSize()) {
                exhausted = true;
            }
            showItems(result.getPayments(), null);
        }
    }
}
