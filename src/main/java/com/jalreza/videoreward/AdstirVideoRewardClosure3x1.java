package com.jalreza.videoreward;

import android.app.Activity;

/**
 * Runs on the UI thread after a good init reply; a mediation reply starts the adapters' init on
 * its own thread.
 */
class AdstirVideoRewardClosure3x1 implements Runnable {
    private final Activity activity;

    AdstirVideoRewardClosure3x1(AdstirVideoRewardClosure3 closure, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if ("vrm".equals(AdstirVideoReward.initResponse.getType())) {
            new Thread(new InitAdapterRunnable(activity)).start();
        }
    }
}
