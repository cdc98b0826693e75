/*
 * Acts as an AdMob custom banner event: it parses a "media,spot" server parameter and builds an
 * AdstirMraidView at the size AdMob requests, with no local refresh. It reports the view as loaded
 * at once, before any ad content arrives.
 */
package com.jalreza.webview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.jalreza.common.Log;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class AdstirWebViewMediationAdapter implements CustomEventBanner {

	@Override
	public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
	        AdSize adSize, MediationAdRequest request, Bundle customEventExtra) {
	    // A context that is not an Activity is reported as failure code 0.
	    Activity activity;
	    try {
	        activity = (Activity) context;
	    } catch (ClassCastException e) {
	        Log.e("ClassCastException android.content.Context to android.app.Activity");
	        listener.onAdFailedToLoad(0);
	        return;
	    }

	    //Media IDとSPOT IDをカンマ区切りで受け取り、引数にパースする

	    String[] params  = serverParameter.split(",");
	    // "abc,12" gives media "abc" and spot 12. Any other number of comma-separated parts, or a
	    // non-numeric spot, reports code 1.
	    if (params.length != 2) {
	        Log.e("invalid AdMob Mediation Parameter.");
	        listener.onAdFailedToLoad(1);

	        return;
	    }

	    String media = params[0];
	    String spotString = params[1];
	    int spot;
	    try {
	        spot = Integer.parseInt(spotString);
        } catch (Exception e) {
            Log.e("invalid AdMob Mediation Parameter.");
            listener.onAdFailedToLoad(1);

            return;
        }
	    Log.i("AdstirWebViewMediationAdapter start.");

	    // NO_INTERVAL leaves reloading to AdMob; the view starts loading once it becomes visible
	    // in a window.
	    AdstirMraidView ad = new AdstirMraidView(activity, media,
	            spot, new AdstirMraidView.AdSize(adSize.getWidth(), adSize
	                    .getHeight()), AdstirMraidView.NO_INTERVAL);

	    listener.onAdLoaded(ad);
	}

    /**
     * The lifecycle callbacks are empty because the view starts and stops itself from window
     * visibility and detachment.
     */
    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
