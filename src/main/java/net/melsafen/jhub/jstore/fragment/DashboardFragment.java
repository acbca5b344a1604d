/*
 * Shows the start screen inside DashboardActivity, building on ShopFragment's screen loading.
 * startLoadScreenTask runs a DashboardTask. On the first page its onSuccess puts a type-6 row at
 * the top before the base class handles the rows. Its onFailure logs the user out on error codes
 * 104 and 103. onHide adds or removes a type-25 row at the top of the shop adapter, depending on
 * an update record from AppService.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import java.util.List;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.jstore.activity.DashboardActivity;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogHelper;

@ScreenName( value = "Dashboard")
public class DashboardFragment extends ShopFragment {

    LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("DashboardFragment");

    public DashboardFragment() {}
    public static DashboardFragment newInstance(int num) {
        DashboardFragment f = new DashboardFragment();

        // Supply num input as an argument.
        Bundle args = BaseFragment.createPositionArgs(num);
        // Adds pageName "start" to the position arguments.
        args.putSerializable("pageName", "start");
        f.setArguments(args);

        return f;
    }
	
	@Override
	public void onHide() {
		// Nothing can be adjusted until the shop adapter exists.
		if(getShopAdapter() == null)
			return;
		List<Integer> pos = getShopAdapter().getPositionsByItemType(25);
		UpdateData update = AppService.getInstance().getUpdateByUuid(Constants.TWO);
		// A type-25 row is wanted only when an update record exists for Constants.TWO with a
		// version above 43401. It is inserted at index 0 only when none is present, so repeated
		// calls add no duplicate.
		if (update != null && update.getVersion() > 43401) {
			if(pos.isEmpty()) {
				SonComplexRow row = new SonComplexRow();
				row.setItemType(25);
				getShopAdapter().getItems().add(0, row);
                getShopAdapter().notifyDataSetChanged();
            }
		}else{
			// Otherwise each type-25 row found is removed, and each removal is reported at its
			// recorded position.
			if(pos.size() > 0){
				for(Integer p : pos){
					SonComplexRow row = (SonComplexRow) getShopAdapter().getItems().get(p);
                    getShopAdapter().getItems().remove(row);
					getShopAdapter().notifyItemRemoved(p);
				}
			}
		}
	}

    @Override
    protected void startLoadScreenTask() {
        // Cancels the earlier screen load before starting a new one.
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new DashboardTask();
        loadTask.execute();
    }

    protected String getContentType() {

        if (!isActive())
            return null;

        // Returns the host's auth token, or null when the fragment is inactive; the host must be
        // DashboardActivity.
        return ((DashboardActivity) getActivity()).getAuthToken();
    }

    private class DashboardTask extends LoadScreenTask {

        @Override
        protected void onFailure(SonComplexScreen res) {

            super.onFailure(res);

            showProgressRow(false);
            // Code 104 logs out and then returns, so nothing after this runs for the result.
            if (res.getErrorCode() == 104) {
                AccountUtil.removeAccountAndLogout(getActivity(), null, getContentType());

                return;
            } else if (res.getErrorCode() == 103) {

                // For code 103, logs out with a callback that refreshes the current fragment on
                // the UI thread, logging any failure rather than throwing it. The blocked message
                // is shown right after the logout call.
                AccountUtil.removeAccountAndLogout(getActivity(), new Runnable() {

                    public void run() {
                        postToUi(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    ((DashboardActivity) getActivity()).refreshCurrentFragment();
                                } catch (Throwable e) {
                                    logger.error("failed updating status after block signOut", e);
                                }
                            }
                        });

                    }

                }, getContentType());

                DialogHelper.showMessage(getActivity(), getString(R.string.error),
                        getString(R.string.youre_blocked));

            }

        }

        @Override
        protected void onSuccess(SonComplexScreen result) {

            if (Constants.TWO == 2) {
                // Only the first page gets the extra type-6 row, and it is skipped when the result
                // has no row list.
                if (pageNumber == 0) {
                    SonComplexRow moreRow = new SonComplexRow();
                    moreRow.setItemType(6);

                    if (result.getRows() != null) {
                        result.getRows().add(0, moreRow);
                    }
                }
            }

            // Runs after the insertion, so the base handling sees the added row.
            super.onSuccess(result);

        }

    }

}
