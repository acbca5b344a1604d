/*
 * Posted to the main thread by StatusCallback, sets the overview row's image to the latest status
 * bitmap using the activity's base context.
 */
package net.melsafen.jhub.tv.fragment;

class NotifyStatusRunnable implements Runnable {
    final StatusCallback statusCallback;

    NotifyStatusRunnable(StatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    @Override
    public void run() {
        statusCallback.row.setImageBitmap(statusCallback.fragment.getActivity().getBaseContext(), statusCallback.status.getBitmap());
    }
}
