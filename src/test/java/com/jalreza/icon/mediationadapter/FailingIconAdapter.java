package com.jalreza.icon.mediationadapter;

import android.app.Activity;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app's icon mediation adapter whose network has no ad the first time it is asked.
 */
public class FailingIconAdapter extends AdapterBase {
	/**
	 * The counter is static and is never reset in this file, so only the first fetch in the
	 * process fails.
	 */
	public static int fetches = 0;

	public FailingIconAdapter(JSONObject med) throws JSONException {
		super(med);
	}

	@Override
	protected void fetch(Activity activity, int slot) {
		// Later fetches report neither success nor failure.
		if (fetches++ == 0) {
			onFailed();
		}
	}

	@Override
	protected void destroy() {
	}

	@Override
	public View getAdView() {
		return null;
	}
}
