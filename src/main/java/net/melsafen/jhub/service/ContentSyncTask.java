/*
 * Answers subscription questions from the content list returned by the JHubApi client, and runs
 * one of three subscription actions in the background. Each of the three subscription checks calls
 * listContents anew. A null list or a non-zero error code counts as not subscribed, and every
 * entry is scanned, so the last matching entry decides. start wraps an action string in a task,
 * and run dispatches it to refreshSubscriptions, updateSubscriptions or clearSubscriptions. Those
 * three are also public static and can be called directly on the current thread.
 */
package net.melsafen.jhub.service;

import android.os.AsyncTask;

import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonContentList;
import net.melsafen.jhub.util.AccountUtil;

public class ContentSyncTask implements Runnable {

    /**
     * Action string given to the constructor; run compares it with "ACTION_REFRESH" and
     * "ACTION_UPDATE".
     */
    private String action;

    /**
     * An entry counts only if its type is null and its plus flag is true. If several such entries
     * exist, the last one's subscribed value wins, and with none the result stays false.
     */
    public static boolean isPlusSubscribed() {
        JHubApi jHubService = JHubServiceClient.parsePublicKey();

        SonContentList sonContentList = jHubService.listContents();

        if (sonContentList != null) {
            if (sonContentList.getErrorCode() != null && sonContentList.getErrorCode().intValue() != 0)
                return false;
            Boolean result = false;

            for (SonContent sonContent : sonContentList.getContents()) {
                if (sonContent.getType() == null && sonContent.getPlus() != null
                        && sonContent.getPlus()) {
                    result = sonContent.getSubscribed();

                }
            }

            return result;
        }
        return false;
    }

    /**
     * Two answers are kept: resultType from entries whose type equals the argument, and resultAll
     * from entries with a null type, each taken from the last match. For example, entries {null,
     * false} and {"news", true} give false || true = true when queried with "news", but false when
     * queried with "video".
     */
    public static boolean isSubscribedTo(String type) {

        JHubApi jHubService = JHubServiceClient.parsePublicKey();

        SonContentList sonContentList = jHubService.listContents();

        if (sonContentList != null) {
            if (sonContentList.getErrorCode() != null && sonContentList.getErrorCode().intValue() != 0)
                return false;
            Boolean resultType = false;
            Boolean resultAll = false;

            for (SonContent sonContent : sonContentList.getContents()) {
                if (sonContent.getType() != null && sonContent.getType().equals(type)) {
                    resultType = sonContent.getSubscribed();
                } else if (sonContent.getType() == null) {
                    resultAll = sonContent.getSubscribed();
                }
            }

            return resultType || resultAll;
        }
        return false;
    }

    /**
     * Returns at once; the action runs later on AsyncTask's default executor, not on the calling
     * thread.
     */
    public static ContentSyncTask start(String extra) {
        ContentSyncTask task = new ContentSyncTask(extra);
        task.execute();

        return task;
    }

    /**
     * Like isPlusSubscribed but ignores the plus flag: the last entry with a null type decides.
     */
    public static boolean isMainSubscribed() {
        JHubApi jHubService = JHubServiceClient.parsePublicKey();

        SonContentList sonContentList = jHubService.listContents();

        if (sonContentList != null) {
            if (sonContentList.getErrorCode() != null && sonContentList.getErrorCode().intValue() != 0)
                return false;

            Boolean result = false;
            for (SonContent sonContent : sonContentList.getContents()) {
                if (sonContent.getType() == null) {
                    result = sonContent.getSubscribed();
                }
            }

            return result;
        }
        return false;
    }

    public ContentSyncTask(String extra) {
        this.action = extra;

    }

    private void execute() {
        AsyncTask.execute(this);
    }

    @Override
    public void run() {
        // Any other action, including null, falls through to clearing the cache.
        if ("ACTION_REFRESH".equals(action)) {
            refreshSubscriptions();
        } else if ("ACTION_UPDATE".equals(action)) {
            updateSubscriptions();
        } else
            clearSubscriptions();
    }

    public static void clearSubscriptions() {
        JHubApi jHubService = JHubServiceClient.parsePublicKey();
        jHubService.clearCache();
    }

    /**
     * Refresh and update differ only in the flag sent with the account ticket: true here, false in
     * updateSubscriptions.
     */
    public static void refreshSubscriptions() {
        JHubApi jHubService = JHubServiceClient.parsePublicKey();
        jHubService.setEnabled(AccountUtil.getTicket(), true);
    }

    public static void updateSubscriptions() {
        JHubApi jHubService = JHubServiceClient.parsePublicKey();
        jHubService.setEnabled(AccountUtil.getTicket(), false);
    }

}
