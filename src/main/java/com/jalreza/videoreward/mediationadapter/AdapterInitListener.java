/*
 * Callback that reports an adapter's initialization result as an integer status.
 */
package com.jalreza.videoreward.mediationadapter;

public interface AdapterInitListener {
	public void onInit(int status);
}
