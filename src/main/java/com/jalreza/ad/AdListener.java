/*
 * Callbacks an ad view makes when an ad arrives, gets no fill, or hits an error code.
 */
package com.jalreza.ad;

public interface AdListener {

	public void onReceived(BaseAdView adView);
	
	public void onFailed(BaseAdView adView);
	
	public void onError(BaseAdView adView, AdErrorCode errorCode);
}
