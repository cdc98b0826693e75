/*
 * Base class for mediation adapters. A subclass gets its string parameters through the constructor
 * and implements fetch(Activity). Callers use fetch(Activity, AdapterListener), which stores the
 * listener before delegating, so the protected onRecived, onFailed and onClosed methods forward to
 * that listener.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;

import java.util.Map;

public abstract class AdapterBase {

	private Map<String, String> param = null;

	protected Map<String, String> getParameters() {
		return this.param;
	}

	private void setParameters(Map<String, String> parameters) {
		this.param = parameters;
	}

	protected abstract void fetch(Activity context);

	public void fetch(Activity context, AdapterListener listener) {
		this.listener = listener;
		fetch(context);
	}

	public AdapterBase(Map<String, String> p) {
		setParameters(p);
	}

	private AdapterListener listener = null;

	/**
	 * The two-argument fetch must have stored a listener before any of these callbacks run.
	 */
	protected void onRecived() {
		listener.onReceived();
	}

	protected void onFailed() {
		listener.onFailed();
	}

	protected void onClosed(){
		listener.onClosed();
	}

	public static interface AdapterListener {
		public void onReceived();

		public void onFailed();
		
		public void onClosed();
	}
}
