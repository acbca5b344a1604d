package net.melsafen.jhub.util;

/**
 * Counts the player screens that are resumed, so it is known whether one is showing.
 */
public class ActivityTracker {

    private static final ActivityTracker instance = new ActivityTracker();

    private int resumed;

    public static ActivityTracker getInstance() {
        return instance;
    }

    public synchronized void onActivityResumed() {
        resumed++;
    }

    public synchronized void onActivityPaused() {
        if (resumed > 0)
            resumed--;
    }
}
