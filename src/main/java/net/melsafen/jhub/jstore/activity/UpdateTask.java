package net.melsafen.jhub.jstore.activity;

/**
 * Runnable whose run does nothing, so submitting it has no effect.
 */
class UpdateTask implements Runnable {

    @Override
    public void run() {
        // No work to do.
    }
}
