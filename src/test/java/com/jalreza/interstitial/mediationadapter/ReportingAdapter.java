package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;

import java.util.Map;

/**
 * An app's mediation adapter whose network always has an ad.
 */
public class ReportingAdapter extends AdapterBase {
	public ReportingAdapter(Map<String, String> p) {
		super(p);
	}

	@Override
	protected void fetch(Activity context) {
		// This reports success at once, so showTypeC shows through this network and posts an
		// impression for it.
		onRecived();
	}
}
