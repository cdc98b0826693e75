/*
 * Requests a native ad and reports the result to a listener. getAd posts to the main looper, reads
 * the user agent there and asks GooglePlayId for an identifier. In that callback it starts a
 * worker thread, which builds the request URL from the configured options and fetches it. A
 * non-empty response is parsed into an AdstirNativeAdResponse; success records the ad in
 * destroyList and notifies the listener, while empty, unparsable or throwing results call
 * onFailed. Call the option setters before getAd, since getURL reads them when the request is
 * built.
 */
package com.jalreza.nativead;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.webview.MraidWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class AdstirNativeAd {
	private static final int TIMEOUT = 10;
	/**
	 * Static, so it is shared by all instances: 0, 1 and 2 select the three hosts in getEndPoint,
	 * and any other value makes it return null.
	 */
	private static int TEST = 0;
	private final Context context;
	private final String origin;
	private final String mediaId;
	private final int spotNo;
	
	private static void setEndPoint(int test) {
	    TEST = test;
	}
	
	private static String getEndPoint() {
		if(TEST == 0) {
			return  "https://ad.adserver.example/nad";
		} else if(TEST == 1) {
			return  "http://stage.adtag.adserver.example/nad";
		} else if(TEST == 2) {
			return  "http://test.adserver.example/sdk/native.php2";
		}
		return null;
	}
	
	public AdstirNativeAd(Context context, String mediaId, int spotNo) {
		this.context = context;
		this.mediaId = mediaId;
		this.spotNo = spotNo;
		// The package name is sent as the origin query parameter.
		this.origin = context.getPackageName();
	}
	
	public void getAd() {
		try {
			(new Handler(context.getMainLooper())).post(new Runnable() {

				@Override
				public void run() {
					try {
						final String ua = Http.getUA(context);

						GooglePlayId.getGooglePlayId(context,
								new GooglePlayId.GooglePlayIdListenner() {

									@Override
									public void returnGooglePlayId(
											final String gid) {
										try {
											(new Thread(new Runnable() {
												public void run() {
													try {
														String res = Http
																.getHttp(getURL(gid),
																		TIMEOUT,
																		ua);
														// A null or empty body counts as a failure and is
														// never parsed.
														if (res == null || res.length() <= 0) {
															onFailed();
															return;
														}
														AdstirNativeAdResponse ad = AdstirNativeAdResponse
																.getAdResponse(
																		context,
																		res,
																		ua,
																		mediaId,
																		spotNo);
														// If getAdResponse returns null, the response could
														// not be used, so it is reported as a failure.
														if (ad != null) {
															onReceive(ad);
														} else {
															onFailed();
														}
													} catch (Exception e) {
														Log.e(e);
														onFailed();
													}
												}
											})).start();
										} catch (Exception e) {
											Log.e(e);
										}
									}
								});
					} catch (Exception e) {
						Log.e(e);
					}

				}
			});
		} catch (Exception e) {
			Log.e(e);
		}
	}
	
	private String getURL(String googleid) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("platform", "webview");
		// Each request gets a fresh random int, which may be negative, e.g. "-12345".
		param.put("ut", Integer.toString(new Random().nextInt()));
		param.put("origin", origin);
		param.put("app_id", mediaId);
		param.put("ad_spot_no", Integer.toString(spotNo));
		String locale = Locale.getDefault().toString();
		// Keeps the first two characters of the default locale, e.g. "ja_JP" becomes "ja".
		param.put("locale", locale.substring(0, 2));
		// The id and uid keys are sent only when an identifier was returned.
		if (googleid != null) {
			param.put("id", "google");
			param.put("uid", googleid);
		}
		param.put("sdk_vendor", "adstir");
		param.put("sdk_version", Integer.toString(MraidWebView.SDK_VER));

		// Coordinates are added only after setLocation was given a non-null Location.
		if (location != null) {
			param.put("lat", String.valueOf(location.getLatitude()));
			param.put("long", String.valueOf(location.getLongitude()));
			param.put("acc", String.valueOf(location.getAccuracy()));
		}
		param.put("model", Build.MODEL);
		param.put("osv", Build.VERSION.RELEASE);

		try {
			TelephonyManager tel = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The first three digits are the MCC and the rest the MNC. For example, "44010" gives
			// mcc 440 and mnc 10, and parseInt drops leading zeros, so "310026" gives mnc 26.
			String mcc_mnc = tel.getSimOperator();
			if (mcc_mnc != null) {
				param.put("mcc",
						String.valueOf(Integer.parseInt(mcc_mnc.substring(0, 3))));

				param.put(
						"mnc",
						String.valueOf(Integer.parseInt(mcc_mnc.substring(3,
								mcc_mnc.length()))));
			}
		} catch (Exception e) {
			// A missing service or a short or non-numeric operator string only skips mcc and mnc;
			// the rest of the URL is still built.
			Log.d(e);
		}
		
		// Options left at null or false are omitted from the query entirely.
		if (getSponsoredText() != null) {
			param.put("native_pr_text", getSponsoredText());
		}
		if (getTitleLength() != null) {
			param.put("native_title_l", getTitleLength().toString());
		}
		if (getDescriptionLength() != null) {
			param.put("native_desc_l", getDescriptionLength().toString());
		}
		if (getCtaLength() != null) {
			param.put("native_cta_l", getCtaLength().toString());
		}
		if (isImage()) {
			param.put("native_img", "1");
		}
		if (isIcon()) {
			param.put("native_icon", "1");
		}
		if (isRating()) {
			param.put("native_rate", "1");
		}
		if (isLandingPageUrl()) {
			param.put("native_lp", "1");
		}

		String url = Http.makeURL(getEndPoint(), param);

		return url;
	}
	
	//リスナー
	private AdstirNativeAdListener listener = null;
	
	public AdstirNativeAdListener getListener() {
		return listener;
	}

	public void setListener(AdstirNativeAdListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Holds every ad delivered by onReceive so that destroy can release it. It is locked on itself
	 * because worker threads add to it while destroy may run on another thread.
	 */
	private ArrayList<AdstirNativeAdResponse> destroyList = new ArrayList<AdstirNativeAdResponse>();
	
	/**
	 * The ad is recorded before the listener is called, so it is tracked even when no listener is
	 * set.
	 */
	private void onReceive(AdstirNativeAdResponse ad) {
		synchronized (destroyList) {
			destroyList.add(ad);
		}
		AdstirNativeAdListener l = getListener();
		if (l != null) {
			l.onReceive(ad);
		}
	}

	private void onFailed() {
		AdstirNativeAdListener l = getListener();
		if (l != null) {
			l.onFailed();
		}
	}
	
	/**
	 * Releases and forgets all ads received so far; later getAd calls start tracking new ones.
	 */
	public void destroy() {
		synchronized (destroyList) {
			for(AdstirNativeAdResponse ad: destroyList) {
				ad.destroy();
			}
			destroyList.clear();
		}
	}
	
	//以下追加リクエストパラメータ
	private String sponsoredText = null;
	/**
	 * Request options read by getURL. Their null or false defaults mean the matching parameter is
	 * not sent.
	 */
	private Integer titleLength = null;
	private Integer descriptionLength = null;
	private Integer ctaLength = null;
	private boolean image = false;
	private boolean icon = false;
	private boolean rating = false;
	private boolean landingPageUrl = false;
	private Location location;

	public String getSponsoredText() {
		return sponsoredText;
	}

	public void setSponsoredText(String sponsoredText) {
		this.sponsoredText = sponsoredText;
	}

	public Integer getTitleLength() {
		return titleLength;
	}

	public void setTitleLength(Integer titleLength) {
		this.titleLength = titleLength;
	}

	public Integer getDescriptionLength() {
		return descriptionLength;
	}

	public void setDescriptionLength(Integer descriptionLength) {
		this.descriptionLength = descriptionLength;
	}

	public Integer getCtaLength() {
		return ctaLength;
	}

	public void setCtaLength(Integer ctaLength) {
		this.ctaLength = ctaLength;
	}

	public boolean isImage() {
		return image;
	}

	public void setImage(boolean image) {
		this.image = image;
	}

	public boolean isIcon() {
		return icon;
	}

	public void setIcon(boolean icon) {
		this.icon = icon;
	}

	public boolean isRating() {
		return rating;
	}

	public void setRating(boolean rating) {
		this.rating = rating;
	}

	public boolean isLandingPageUrl() {
		return landingPageUrl;
	}

	public void setLandingPageUrl(boolean landingPageUrl) {
		this.landingPageUrl = landingPageUrl;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
	
}
