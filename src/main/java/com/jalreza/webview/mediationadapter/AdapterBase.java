/*
 * Base class for ad adapters. A caller builds one with a parameter map, calls the public fetch
 * with an activity and listener, then reads getAdView. Subclasses do the loading in the protected
 * fetch and report through onRecived, onFailed and onClicked, which forward to the listener. The
 * listener is set only by the public fetch, so callbacks before it reach no one.
 */
package com.jalreza.webview.mediationadapter;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Map;

public abstract class AdapterBase {
	
	/**
	 * アダプター側で何回も呼ばない用スイッチ
	 */
	private boolean throughed = false;
	
	private Map<String, String> param = null;
	
	protected Map<String, String> getParameters() {
		return this.param;
	}
	
	private void setParameters(Map<String, String> parameters) {
		this.param = parameters;
	}
	
	public AdapterBase(Map<String, String> parameters) {
		setParameters(parameters);
	}

	public void fetch(Activity activity, AdapterListener listener) {
		this.listener = listener;
		fetch(activity);
	}
	
	public abstract ViewGroup getAdView();

	protected abstract void destroy();
	
	/**
	 * Clears the listener before destroy runs, so any callback a subclass fires during teardown is
	 * dropped.
	 */
	public void destoryImple( ) {
		this.listener = null;
		this.destroy();
	}

	protected abstract void fetch(Activity activity);

	public static interface AdapterListener {
		void onReceived();

		void onFailed();

		void onClicked();
	}

	private AdapterListener listener = null;

	/**
	 * Only the first of onRecived or onFailed reaches the listener, because both set throughed.
	 */
	protected void onRecived() {
		if (this.listener != null && this.throughed == false) {
			this.listener.onReceived();
			this.throughed = true;
		}
	}

	protected void onFailed() {
		if (this.listener != null && this.throughed == false) {
			this.listener.onFailed();
			this.throughed = true;
		}
	}

	/**
	 * Clicks are not gated by throughed, so every click is forwarded.
	 */
	protected void onClicked() {
		if (this.listener != null) {
			this.listener.onClicked( );
		}
	}
}
