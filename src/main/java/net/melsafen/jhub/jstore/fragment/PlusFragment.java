/*
 * Dashboard screen for the page named "plus". startLoadScreenTask replaces any running task with
 * PlusScreenTask. That task reuses the saved screen when one exists and screenLoaded is set;
 * otherwise it requests the complex screen with the current ticket, the page number and the
 * lower-cased page name. On failure it handles two error codes on top of the base handling: 104
 * signs the user out, and 103 signs out, refreshes the dashboard on the UI thread and shows a
 * blocked message.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.jstore.activity.DashboardActivity;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogHelper;

public class PlusFragment extends DashboardFragment {
    public static PlusFragment newInstance(int position) {
        PlusFragment fragment = new PlusFragment();
        Bundle args = BaseFragment.createPositionArgs(position);
        args.putSerializable("pageName", "plus");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cancels any running load so that only the newest PlusScreenTask is working.
     */
    @Override
    protected void startLoadScreenTask() {
        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new PlusScreenTask();
        loadTask.execute();
    }

    private class PlusScreenTask extends LoadScreenTask {
        @Override
        protected void onFailure(SonComplexScreen result) {
            super.onFailure(result);

            showProgressRow(false);

            // Error 104 signs the account out and then returns, so
            // nothing after it in this callback runs.
            if (result.getErrorCode() == 104) {
                AccountUtil.removeAccountAndLogout(getActivity(), null, getContentType());
                return;
            } else if (result.getErrorCode() == 103) {
                // blocked user: sign out, then refresh the dashboard
                AccountUtil.removeAccountAndLogout(getActivity(), new Runnable() {
                    @Override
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
                // The blocked message is shown at once, without waiting for the sign-out callback.
                DialogHelper.showMessage(getActivity(), getString(R.string.error), getString(R.string.youre_blocked));
            }
        }

        @Override
        protected SonComplexScreen doInBackground(Object... voids) {
            // A saved screen is reused only when screenLoaded is also true; otherwise the network
            // is asked again.
            if (getSavedScreen() != null && screenLoaded)
                return getSavedScreen();

            JHubApi jHubClient = JHubServiceClient.parsePublicKey();
            return jHubClient.getComplexScreen(AccountUtil.getTicket(), pageNumber, getPageName().toLowerCase());
        }
    }
}
