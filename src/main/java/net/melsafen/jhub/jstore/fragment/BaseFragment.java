package net.melsafen.jhub.jstore.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;

/**
 * Base for fragments found by the int stored under "FRAGMENT_POSITION". The static helpers act
 * only on BaseFragment entries of the list from getFragments(), and skip nulls and other fragment types.
 */
public abstract class BaseFragment extends Fragment {

    static LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("BaseFragment");

    protected ResultTask<Object, Void, ? extends SonSuccess> loadTask;
    private boolean initialized = false;

    /**
     * Creates an arguments Bundle holding the fragment's position and, unless it is -1,
     * the position of its parent.
     *
     * @param parentPosition the position of the parent fragment, or -1 if there is none.
     * @param position the position of the current fragment.
     * @return a Bundle with the position entries.
     */
    protected static Bundle createArgs(int parentPosition, int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("FRAGMENT_POSITION", position);
        // -1 doubles as "no parent". For example, createArgs(-1, 3) stores only
        // FRAGMENT_POSITION=3, and getParentPosition then reads back -1, so the value round-trips.
        if (parentPosition != -1) {
            bundle.putInt("PARENT_FRAGMENT_POSITION", parentPosition);
        }
        return bundle;
    }

    /**
     * Search through the list of currently added fragments to find one matching the target position.
     *
     * @param fragmentManager the fragment manager to search.
     * @param position the position to look for.
     * @return the matching BaseFragment or null if no match is found.
     */
    public static BaseFragment findByPosition(FragmentManager fragmentManager, int position) {
        // Returns the first match only; if two fragments share a position, the later one is never
        // found. A fragment without the position key reports -1, so a lookup for -1 can return it.
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f instanceof BaseFragment) {
                    BaseFragment jsf = (BaseFragment) f;
                    if (jsf.getPosition() == position) {
                        return jsf;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Calls onShow on every BaseFragment in the manager.
     *
     * @param fragmentManager the fragment manager holding the fragments.
     */
    public static void showAll(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f instanceof BaseFragment) {
                    ((BaseFragment) f).onShow();
                }
            }
        }
    }

    /**
     * Calls reload on every BaseFragment in the manager.
     *
     * @param fragmentManager the fragment manager holding the fragments.
     */
    public static void reloadAll(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f instanceof BaseFragment) {
                    ((BaseFragment) f).reload();
                }
            }
        }
    }

    /**
     * Trigger a reload on the fragment located at the target position.
     *
     * @param fragmentManager the fragment manager holding the fragments.
     * @param position the position of the fragment to reload.
     */
    public static void reloadAt(FragmentManager fragmentManager, int position) {
        BaseFragment jsf = findByPosition(fragmentManager, position);
        if (jsf != null && jsf instanceof BaseFragment) {
            jsf.reload();
        }
    }

    /**
     * Calls onHide on every BaseFragment in the manager.
     *
     * @param fragmentManager the fragment manager holding the fragments.
     */
    public static void hideAll(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f instanceof BaseFragment) {
                    ((BaseFragment) f).onHide();
                }
            }
        }
    }

    /**
     * Calls onIdle on the fragment at a specific position.
     *
     * @param fragmentManager the fragment manager holding the fragments.
     * @param position the position of the fragment.
     */
    public static void idleAt(FragmentManager fragmentManager, int position) {
        BaseFragment jsf = findByPosition(fragmentManager, position);
        if (jsf != null && jsf instanceof BaseFragment) {
            jsf.onIdle();
        }
    }

    /**
     * Passes the fragment at a specific position, with its context, to EventTracker.
     *
     * @param fragmentManager the fragment manager holding the fragments.
     * @param position the position of the fragment.
     */
    public static void removeAt(FragmentManager fragmentManager, int position) {
        Fragment f = findByPosition(fragmentManager, position);
        if (f != null && f instanceof BaseFragment) {
            EventTracker.trackObject(f.getContext(), f);
        }
    }

    /**
     * Utility helper to create a Bundle with only the position entry.
     *
     * @param position the position of the fragment.
     * @return a configured Bundle instance.
     */
    protected static Bundle createPositionArgs(int position) {
        return createArgs(-1, position);
    }

    public boolean isKeepAlive() {
        return false;
    }

    public boolean isRefreshable() {
        return false;
    }

    public int getPosition() {
        // Falls back to -1 when getArguments() is null or lacks the key, the same sentinel that createArgs
        // uses for "no parent".
        if (getArguments() != null && getArguments().containsKey("FRAGMENT_POSITION")) {
            return getArguments().getInt("FRAGMENT_POSITION");
        }
        return -1;
    }

    public int getParentPosition() {
        if (getArguments() != null && getArguments().containsKey("PARENT_FRAGMENT_POSITION")) {
            return getArguments().getInt("PARENT_FRAGMENT_POSITION");
        }
        return -1;
    }

    public String getScope() {
        return "GLOBAL";
    }

    /** True while the fragment has a view and an activity that is not finishing. */
    public boolean isActive() {
        return getActivity() != null && getView() != null && !getActivity().isFinishing();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void markInitialized() {
        initialized = true;
    }

    /**
     * Triggers a refresh of the fragment's displayed data.
     * Does nothing by default; subclasses override it.
     */
    public void reload() {
    }

    /**
     * Hook called by showAll; does nothing by default.
     */
    public void onShow() {
    }

    /**
     * Hook called by idleAt; does nothing by default.
     */
    public void onIdle() {
    }

    /**
     * Hook called by hideAll; does nothing by default.
     */
    public void onHide() {
    }

    /**
     * Hook called by DWallActivity when a touch starts on the current page; does nothing by default.
     */
    public void onScreenTouched() {
    }

    /**
     * Safely executes a Runnable on the activity's UI thread.
     *
     * @param runnable the Runnable to post
     */
    public final void postToUi(Runnable runnable) {
        Activity activity = getActivity();
        // Nothing runs when inactive; the runnable is dropped, not queued for later.
        if (isActive()) {
            // runOnUiThread runs the runnable at once when called on the UI thread, so in that
            // case exceptions thrown by the runnable are also caught and logged here. Runnables
            // that are posted for later are not covered by this catch.
            try {
                activity.runOnUiThread(runnable);
            } catch (Throwable ex) {
                log.error("runOnUiThread", ex);
            }
        } else {
            log.warn("null activity, cannot post on ui thread");
        }
    }

    /**
     * Shows or hides the retry strip of the fragment's view.
     *
     * @param show true to display the retry strip, false to hide it
     * @param jsonError optional error data to provide context for the error message
     */
    protected void showRetry(boolean show, SonSuccess jsonError) {
        if (getView() == null)
            return;

        // The notification area is hidden before the retry strip is shown so the two never appear
        // together. Hiding the strip leaves the notification as it is.
        if (show) {
            if (getView().findViewById(R.id.notification_relative) != null)
                getView().findViewById(R.id.notification_relative).setVisibility(View.GONE);
        }

        ViewUtils.showRetryStrip(getActivity(), getView().findViewById(R.id.linRetryStrip), show, jsonError);
    }

    @Override
    public void onDestroy() {
        // Null when no task was started; the task is cancelled before delegating to super.onDestroy().
        if (loadTask != null)
            loadTask.cancel(true);
        super.onDestroy();
    }

}
