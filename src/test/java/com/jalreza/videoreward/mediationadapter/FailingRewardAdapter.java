package com.jalreza.videoreward.mediationadapter;

import android.app.Activity;

/**
 * An app's reward video mediation adapter whose network never has an ad.
 */
public class FailingRewardAdapter extends AdapterBase {
	/**
	 * Fails inside fetch itself, before it returns, for every spot number.
	 */
	@Override
	public void fetch(int spot_no) {
		onFailed(spot_no);
	}

	@Override
	public void show(int spotNo) {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume(Activity parent) {
	}

	@Override
	public void destroy() {
	}
}
