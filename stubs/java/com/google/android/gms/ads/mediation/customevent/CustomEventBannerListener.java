// Stand-in for Google Play services' CustomEventBannerListener (not served by any registry here):
// how a custom event tells the AdMob host that its banner loaded or failed.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

/**
 * Lacks the click, open, close and leave-application callbacks of the Play services listener.
 */
public interface CustomEventBannerListener {
	void onAdLoaded(View view);

	void onAdFailedToLoad(int errorCode);
}
