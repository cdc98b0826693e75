package com.jalreza.common;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Gets the advertising id from Google Play services on a worker thread.
 */
public class GooglePlayId {

	public static interface GooglePlayIdListenner {
		/**
		 * Called on the worker thread; gid is null where the id can't be had or tracking is
		 * limited.
		 */
		public void returnGooglePlayId(String gid);
	}

	/**
	 * Returns at once; the listener is always called exactly once, on the new thread, even when
	 * the lookup throws.
	 */
	public static void getGooglePlayId(final Context context, final GooglePlayIdListenner listener) {
		new Thread(new Runnable() {
			public void run() {
				String gid = null;
				try {
					// This call blocks and may not be made on the main thread.
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
					if (info != null && !info.isLimitAdTrackingEnabled()) {
						gid = info.getId();
					}
				} catch (Throwable e) {
					Log.d(e);
				}
				listener.returnGooglePlayId(gid);
			}
		}).start();
	}
}
