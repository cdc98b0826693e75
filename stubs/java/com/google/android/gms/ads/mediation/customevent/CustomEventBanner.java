// Stand-in for Google Play services' CustomEventBanner (not served by any registry here): the
// type the AdMob host calls to ask a custom event for a banner.
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;

public interface CustomEventBanner {
	void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
			AdSize size, MediationAdRequest mediationAdRequest, Bundle customEventExtras);

	void onDestroy();

	void onPause();

	void onResume();
}
