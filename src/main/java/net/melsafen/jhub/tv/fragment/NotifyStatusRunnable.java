package net.melsafen.jhub.tv.fragment;

class NotifyStatusRunnable implements Runnable {
    final StatusCallback statusCallback;

    NotifyStatusRunnable(StatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    @Override
    public void run() {
        statusCallback.row.a(statusCallback.fragment.n().getBaseContext(), statusCallback.status.getImage());
    }
}
