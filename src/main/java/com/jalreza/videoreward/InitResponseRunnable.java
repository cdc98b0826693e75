package com.jalreza.videoreward;

import android.app.Activity;

/**
 * Runs on the UI thread after a good init reply; a mediation reply starts the adapters' init on
 * its own thread.
 */
class InitResponseRunnable implements Runnable {
    private final Activity activity;

    InitResponseRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The constant comes first, so a null type gives false. Only a mediation reply does
        // anything here.
        if (AdstirVideoReward.VIDEO_REWARD_MEDIATION.equals(AdstirVideoReward.initResponse.getType())) {
            // Adapter init runs on its own thread, so the UI thread does not wait for it.
            new Thread(new InitAdapterRunnable(activity)).start();
        }
    }
}
