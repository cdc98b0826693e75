/*
 * Base for mediation adapters built from a JSON object whose required integer id is what IconView
 * records for exclusion. Callers use the public fetch, which rejects a null activity, stores the
 * listener and delegates to the subclass fetch. destoryImple clears the listener before the
 * subclass destroy, so later callbacks reach no one.
 */
package com.jalreza.icon.mediationadapter;

import android.app.Activity;
import android.view.View;

import com.jalreza.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdapterBase {
	public static interface AdapterListener {
		public abstract void onReceived();
		public abstract void onFailed();
		public abstract void onClicked();
	}
	private final int id;
	public int getId(){ return id; }
	private AdapterListener listener;
	private JSONObject med;
	public AdapterBase(JSONObject med) throws JSONException {
		id = med.getInt("id");
		setParameters(med);
	}
	
	private void setParameters(JSONObject med){
		this.med = med;
	}
	
	protected JSONObject getParameters(){
		return med;
	}
	
	/**
	 * Unlike onFailed and onClicked, this does not notify the listener.
	 */
	protected void onReceived() {
	}
	
	protected void onFailed() {
		// Read into a local once, so a concurrent destoryImple cannot null it between the check
		// and the call.
		AdapterListener l = listener;
		if (l != null) {
			l.onFailed();
		}
	}
	
	protected void onClicked() {
		AdapterListener l = listener;
		if (l != null) {
			l.onClicked();
		}
	}
	
	public void fetch(Activity activity, int slot, AdapterListener listener) {
		Log.d("Icon Adapter fetch"+toString());
		if (activity == null) {
			throw new NullPointerException("activity is null");
		}
		this.listener = listener;
		fetch(activity, slot);
	}
	
	protected abstract void fetch(Activity activity, int slot);
	
	public void destoryImple() {
		Log.d("Icon Adapter destroy" + toString());
		listener = null;
		destroy();
	}
	
	protected abstract void destroy();
	
	public abstract View getAdView();
}
