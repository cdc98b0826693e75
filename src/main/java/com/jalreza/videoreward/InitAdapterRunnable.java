/*
 * Runs the static mediation adapter setup from the stored init response; the init handler starts
 * it on its own thread.
 */
package com.jalreza.videoreward;

import android.app.Activity;

class InitAdapterRunnable implements Runnable {
	private final Activity activity;

	InitAdapterRunnable(Activity activity) {
		this.activity = activity;
	}

	public void run() {
		AdstirVideoReward.initAdapter(activity,
				AdstirVideoReward.initResponse);
	}
}
