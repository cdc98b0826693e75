/*
 * Loads three ads under one media id: an icon view placed in the layout, a native ad whose text is
 * printed and whose impression is reported, and a reward video that is shown as soon as it loads.
 * The listeners only print what they hear, except that a failed load or a closed video sets the
 * public closed flag. A host polling the activity reads that flag together with the public icon
 * field. The reward object is kept in a field so that onDestroy can release it.
 */
package com.jalreza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;
import com.jalreza.icon.IconView;
import com.jalreza.nativead.AdstirNativeAd;
import com.jalreza.nativead.AdstirNativeAdListener;
import com.jalreza.nativead.AdstirNativeAdResponse;
import com.jalreza.videoreward.AdstirVideoReward;
import com.jalreza.videoreward.AdstirVideoRewardListener;

/**
 * An app's screen using the library: an icon ad, a native ad and a reward video.
 */
public class ExampleActivity extends Activity {
	private static final String MEDIA = "MEDIA-ID";
	public IconView icon;
	public boolean closed = false;
	private AdstirVideoReward reward;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		icon = new IconView(this, MEDIA, 1, 4);
		icon.setListener(new AdListener() {
			public void onReceived(BaseAdView adView) {
				System.out.println("icon ad: received");
			}

			public void onFailed(BaseAdView adView) {
				System.out.println("icon ad: no ad");
			}

			public void onError(BaseAdView adView, AdErrorCode errorCode) {
				System.out.println("icon ad: error " + errorCode);
			}
		});
		// The icon is in the layout before setContentView, so it belongs to the window from the
		// start.
		layout.addView(icon);
		setContentView(layout);

		AdstirNativeAd nativeAd = new AdstirNativeAd(this, MEDIA, 2);
		nativeAd.setListener(new AdstirNativeAdListener() {
			public void onReceive(AdstirNativeAdResponse ad) {
				System.out.println("native ad: " + ad.getTitle() + " / " + ad.getDescription() + " [" + ad.getCta() + "]");
				// The impression is reported inside the receive callback, so it is only sent for
				// an ad that actually arrived, after its text has been used.
				ad.impression();
			}

			public void onFailed() {
				System.out.println("native ad: no ad");
			}
		});
		nativeAd.getAd();

		// init with the list of spots runs before the instance for spot 1 is created and loaded.
		AdstirVideoReward.init(this, MEDIA, new int[] {1});
		reward = new AdstirVideoReward(this, MEDIA, 1);
		reward.setAdstirVideoRewardListener(new AdstirVideoRewardListener() {
			public void onLoad(int spotNo) {
				System.out.println("reward video: onLoad " + spotNo);
				// Showing from onLoad plays the video as soon as it is ready, with no user step in
				// between.
				reward.showRewardVideo();
			}

			public void onFailed(int spotNo) {
				System.out.println("reward video: onFailed " + spotNo);
				// A failed load also sets closed, so a host waiting on the flag does not wait for
				// a close that can no longer come.
				closed = true;
			}

			public void onStart(int spotNo) {
				System.out.println("reward video: onStart " + spotNo);
			}

			public void onStartFailed(int spotNo) {
				System.out.println("reward video: onStartFailed " + spotNo);
			}

			public void onFinished(int spotNo) {
				System.out.println("reward video: onFinished " + spotNo);
			}

			public void onClose(int spotNo) {
				System.out.println("reward video: onClose " + spotNo);
				closed = true;
			}

			public void onReward(int spotNo) {
				System.out.println("reward video: onReward " + reward.getRewardAmount() + " " + reward.getRewardCurrency());
			}

			public void onRewardCanceled(int spotNo) {
				System.out.println("reward video: onRewardCanceled " + spotNo);
			}
		});
		reward.load();
	}

	@Override
	protected void onDestroy() {
		// The reward object is released before the activity itself is torn down.
		reward.destroy();
		super.onDestroy();
	}
}
