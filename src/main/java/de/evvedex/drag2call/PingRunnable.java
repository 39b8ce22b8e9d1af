/*
 * Pings the glow pad and, while the confirmation screen is resumed, reposts itself every 2000 ms
 * on the activity's handler.
 */
package de.evvedex.drag2call;

class PingRunnable implements Runnable {

    Drag2CallActivity activity;

    public PingRunnable(Drag2CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.glowPad.ping();
        if (activity.resumed) {
            activity.handler.postDelayed(activity.pingTask, 2000);
        }
    }
}
