/*
 * Removes all child views of a KurukuruTimerView the first time it runs; later runs return at
 * once, and any exception from the removal is swallowed.
 */
package com.jalreza.interstitial;

import com.jalreza.interstitial.AdstirInterstitialActivity.KurukuruTimerView;

class RemoveViewsTask implements Runnable {
	final KurukuruTimerView timerView;
	private boolean remove;

	RemoveViewsTask(KurukuruTimerView timerView) {
		this.timerView = timerView;
		remove = false;
	}

	@Override
	public void run() {
		try {
			if (remove)
				return;
			remove = true;
			timerView.removeAllViews();
		} catch (Exception e) {
		}
	}
}
