/*
 * Fetches interstitial ad settings from a server on a background thread, keeps them in instance
 * fields, and later starts AdstirInterstitialActivity to show a web view and icon ad or a
 * full-screen ad. The show methods read the fields that load() fills, so load() should finish
 * first; it reports the result through the listener. Each show call draws a random number against
 * the rate and checks the show limit and network state. The mediation path tries adapters one at a
 * time on the UI thread, falls back to the full-screen ad when the list runs out, and posts an
 * impression report when an adapter succeeds. A static slot passes this instance to the started
 * activity, so only one interstitial can be pending at a time.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;

import com.jalreza.common.Http;
import com.jalreza.common.IteratorUtil;
import com.jalreza.common.LocationParcelable;
import com.jalreza.common.Log;
import com.jalreza.common.Network;
import com.jalreza.interstitial.mediationadapter.AdapterBase;
import com.jalreza.interstitial.mediationadapter.AdapterFactory;
import com.jalreza.webview.MraidWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdstirInterstitial {

	/**
	 * Chooses which group of extras showActivity puts into the intent.
	 */
	private static enum Type {
		FULLSCREEN, PLUSICON
	}

	/**
	 * Timeout value passed to both the settings request and the impression report.
	 */
	private final static int TIMEOUT = 10;

	/**
	 * One mediation network entry from the settings JSON; weight and priority decide where it
	 * falls in the order adapters are tried.
	 */
	public static class Mediation {
		public int weight = 0;
		public int priority = 0;
		public int nid = 0;
		public String className = null;
		public HashMap<String, String> map = null;

		/**
		 * Returns null when json is null, lacks "class" or "nid", has neither "weight" nor
		 * "priority", or a JSONException occurs. Every key, including class and nid, is copied as
		 * a string into map for the adapter.
		 */
		public static Mediation build(JSONObject json) {
			try {
				if (json == null)
					return null;
				if (!json.has("class"))
					return null;
				if (!json.has("nid"))
					return null;
				if (!json.has("weight") && !json.has("priority"))
					return null;

				Mediation mediation = new Mediation();
				// The class name from the server is always resolved inside the mediationadapter
				// package.
				mediation.className = "com.jalreza.interstitial.mediationadapter."
						+ json.getString("class");
				mediation.nid = json.getInt("nid");
				if (json.has("weight"))
					mediation.weight = json.getInt("weight");
				if (json.has("priority"))
					mediation.priority = json.getInt("priority");
				mediation.map = new HashMap<String, String>();
				for (String key : new IteratorUtil<String>(json.keys())) {
					String value = json.optString(key);
					if (value != null)
						mediation.map.put(key, value);
				}
				return mediation;
			} catch (JSONException e) {
				return null;
			}
		}

		/**
		 * Reorders the list in place. Entries with positive weight come first, drawn without
		 * replacement with odds in proportion to weight. The rest follow by ascending priority.
		 * Example: weights 3 and 1 give maxrand 4; rand 0 to 2 picks the first and rand 3 picks
		 * the second, so the first leads three times in four.
		 */
		public static void sort(List<Mediation> alist) {
			if (alist == null)
				return;

			List<Mediation> newlist = new ArrayList<Mediation>();
			newlist.addAll(alist);
			alist.clear();

			/*
			 * weightに応じた確率でランダムに並べる
			 */
			int maxrand = 0;
			for (Mediation m : newlist)
				if (m.weight > 0)
					maxrand += m.weight;
			Random seed = new Random();
			while (maxrand > 0) {
				int rand = seed.nextInt(maxrand);
				Mediation tmp = null;
				for (Mediation m : newlist) {
					if (m.weight <= 0)
						continue;

					// Subtracting weights in list order makes each entry own a band of the range
					// as wide as its weight; the first entry that drives rand below zero wins.
					rand -= m.weight;
					if (rand < 0) {
						tmp = m;
						break;
					}
				}
				if (tmp == null)
					throw new RuntimeException();
				newlist.remove(tmp);
				alist.add(tmp);
				// Keeping maxrand equal to the sum of the remaining positive weights keeps the
				// next draw inside the bands.
				maxrand -= tmp.weight;
			}

			/*
			 * priority小さい順に集計
			 */
			Collections.sort(newlist, new Comparator<Mediation>() {
				@Override
				public int compare(Mediation a1, Mediation a2) {
					// Example: priorities 5, 0 and 1 come out as 1, 5, 0. Collections.sort is
					// stable, so entries with equal priority keep their current order.
					int v1 = a1.priority;
					int v2 = a2.priority;

					/*
					 * priorityが、0以下または100より大きい場合は一番低い優先順位
					 * 1000となる
					 */
					if (v1 <= 0 || 100 < v1)
						v1 = 1000;
					if (v2 <= 0 || 100 < v2)
						v2 = 1000;

					if (v1 > v2)
						return 1;
					if (v1 == v2)
						return 0;
					return -1;
				}
			});
			// The weighted picks already sit at the front of alist.
			alist.addAll(newlist);
		}
	}

	/**
	 * Sent as app_id and ad_spot_no in the settings request.
	 */
	private final String media;
	private final int spot;

	/**
	 * コンストラクタメソッド
	 * 
	 * @param media
	 * @param spot
	 */
	public AdstirInterstitial(String media, int spot) {
		this.media = media;
		this.spot = spot;
	}

	/**
	 * Settings filled by load(); they keep these defaults until a response is parsed.
	 */
	private String fullMedia = null;
	private int fullSpot = 0;
	private List<Mediation> fullMediation = null;
	private String wvMedia = null;
	private int wvSpot = 0;
	private int wvWidth = 0;
	private int wvHeight = 0;
	private String iconMedia = null;
	private int iconSpot = 0;
	/**
	 * showCount counts successful draws. A showLimit of 0 means no limit, as execRandom reads it.
	 */
	private int showCount = 0;
	private int showLimit = 0;
	private int showRate = 100; // 100 means always show

	/**
	 * フルスクリーン広告とwebview広告の設定情報取得メソッド
	 */

	public void load() {
		// Resetting first means a failed request leaves defaults in place, and showCount starts
		// again at zero.
		fullMedia = null;
		fullSpot = 0;
		fullMediation = null;
		wvMedia = null;
		wvSpot = 0;
		wvWidth = 0;
		wvHeight = 0;
		iconMedia = null;
		iconSpot = 0;
		showCount = 0;
		showLimit = 0;
		showRate = 100;

		// Made on the calling thread so the listener callbacks are posted back to it; that thread
		// needs a Looper.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				try {
					StringBuilder sb = new StringBuilder();
					sb.append(Http.ADSTIR_INTER());
					sb.append("?app_id=").append(media);
					sb.append("&ad_spot_no=").append(spot);
					sb.append("&ver=").append(MraidWebView.SDK_VER);
					// A null response is reported as onFailedToReceiveSetting.
					String res = Http.getHttp(sb.toString(), TIMEOUT, null);
					if (res != null) {
						// Inside a section that is present, a missing key makes getString or
						// getInt throw, which the catch reports as a failure; fields set before
						// the throw keep their values.
						JSONObject json = new JSONObject(res);
						if (json.has("full")) {
							JSONObject full = json.getJSONObject("full");
							fullMedia = full.getString("media");
							fullSpot = full.getInt("spot");
							if (full.has("mediation")) {
								JSONArray arr = full.optJSONArray("mediation");
								if (arr != null) {
									ArrayList<Mediation> mlist = new ArrayList<Mediation>();
									for (int i = 0; i < arr.length(); i++) {
										// Entries that build rejects are skipped, and the list is
										// sorted once here, so every showTypeC call uses this
										// order.
										Mediation m = Mediation.build(arr
												.optJSONObject(i));
										if (m != null)
											mlist.add(m);
									}
									Mediation.sort(mlist);

									fullMediation = mlist;
								}
							}
						}
						if (json.has("webview")) {
							JSONObject webview = json.getJSONObject("webview");
							wvMedia = webview.getString("media");
							wvSpot = webview.getInt("spot");
							wvWidth = webview.getInt("width");
							wvHeight = webview.getInt("height");
						}
						if (json.has("icon")) {
							JSONObject icon = json.getJSONObject("icon");
							iconMedia = icon.getString("media");
							iconSpot = icon.getInt("spot");
						}
						if (json.has("show")) {
							JSONObject show = json.getJSONObject("show");
							showLimit = show.getInt("limit");
							showRate = show.getInt("rate");
						}

						// Success is posted only after every section present in the response has
						// been parsed.
						handler.post(new Runnable() {
							public void run() {
								if (getListener() != null)
									getListener().onReceiveSetting();
							}
						});
					} else
						handler.post(new Runnable() {
							public void run() {
								if (getListener() != null)
									getListener().onFailedToReceiveSetting();
							}
						});
				} catch (Exception e) {
					Log.e(e);
					handler.post(new Runnable() {
						public void run() {
							if (getListener() != null)
								getListener().onFailedToReceiveSetting();
						}
					});
				}
			}
		}).start();

	}

	/**
	 * 抽選に当たった場合にwebview・アイコン広告を表示するメソッド
	 * 
	 * @return 表示したかどうか
	 */
	public boolean showTypeA(Activity activity) {
		// The PLUSICON screen starts only when the draw succeeds.
		boolean exec = execRandom(activity);
		if (exec == true)
			showActivity(activity, true, Type.PLUSICON);
		return exec;
	}

	/**
	 * 抽選結果に関わらず画面を表示するメソッド (外れた場合は広告なし)
	 */
	public void showTypeB(Activity activity) {
		// The activity always starts; when the draw fails, ad is false, so no ad extras go into
		// the intent.
		showActivity(activity, execRandom(activity), Type.PLUSICON);
	}

	/**
	 * 抽選に当たった場合にメディエーション広告を表示するメソッド
	 * 
	 * @return 表示したかどうか
	 */
	public boolean showTypeC(Activity activity) {
		boolean exec = execRandom(activity);
		if (exec == true) {
			// Works on a copy because showTypeMediation removes entries, which leaves
			// fullMediation whole for the next call.
			List<Mediation> list = new ArrayList<Mediation>();
			if (fullMediation != null)
				list.addAll(fullMediation);
			showTypeMediation(list, activity);
		}
		return exec;
	}

	/**
	 * メディエーション広告を順に試し、すべて失敗した場合はフルスクリーン広告を表示するメソッド
	 * 
	 * @param list
	 * @param activity
	 */
	public void showTypeMediation(final List<Mediation> list,
			final Activity activity) {
		// Each call takes and removes the head of the list and fetches its adapter. A null adapter
		// or onFailed calls this method again with the rest of the list. A null or empty list
		// shows the FULLSCREEN ad.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (list != null && list.size() > 0) {
						final Mediation m = list.get(0);
						list.remove(0);

						AdapterBase adapter = AdapterFactory.getAdapter(
								m.className, m.map);
						if (adapter == null) {
							showTypeMediation(list, activity);
						} else {
							adapter.fetch(activity,
									new AdapterBase.AdapterListener() {
										public void onReceived() {
											// Rounds the time down to the start of its UTC day, in
											// seconds: 90000 becomes 86400.
											long date = (new Date().getTime() / 1000);
											date = date / 60 / 60 / 24;
											date = date * 60 * 60 * 24;
											// Form-encoded impression report naming the settings'
											// app and spot, with the succeeding network's nid in
											// the JSON data field.
											final String dd = "Content-Type=application%2Fjson&"
													+ "app_id="
													+ fullMedia
													+ "&"
													+ "ad_spot_no="
													+ fullSpot
													+ "&"
													+ "date="
													+ date
													+ "&"
													+ "ver="
													+ 20604
													+ "&"
													+ "ua=Android_app_NATIVE&"
													+ "data="
													+ Http.encodeURIComponent("{\"data\":[{\"impression\":1,\"sdk_id\":"
															+ m.nid + "}]}");
											try {
												// Posted off the UI thread; the response is not
												// used.
												new Thread(new Runnable() {
													public void run() {
														Http.getHttpPost(
																Http.ADSTIR_REPORT(),
																TIMEOUT,
																Http.getUA(activity),
																dd);
													}
												}).start();
											} catch (Exception e) {
												Log.e(e);
											}
										}

										public void onFailed() {
											showTypeMediation(list, activity);
										}

										// A closed mediation ad is passed on as onCancel of the
										// dialog listener.
										public void onClosed() {
											if (getDialoglistener() != null)
												getDialoglistener().onCancel();
										}
									});
						}
					} else
						showActivity(activity, true, Type.FULLSCREEN);
				} catch (Exception e) {
					Log.e(e);
				}
			}
		});
	}

	@Deprecated
	public boolean showInterstitial(Activity activity) {
		return showTypeA(activity);
	}

	@Deprecated
	public void showDialog(Activity activity) {
		showTypeB(activity);
	}

	/**
	 * Succeeds when the count is under the limit (or the limit is 0), a draw from 0 to 99 is below
	 * showRate, and the network is connected. With rate 30, draws 0 to 29 pass, about three times
	 * in ten; rate 100 always passes the draw, and rate 0 never does. Only a success raises
	 * showCount.
	 */
	private boolean execRandom(Activity activity) {
		int ran = (new Random()).nextInt(100);
		if ((showCount < showLimit || showLimit == 0) && ran < showRate
				&& Network.isConnected(activity)) {
			showCount++;
			return true;
		} else
			return false;
	}

	private void showActivity(final Activity activity, boolean ad,
			Type showType) {
		// If another interstitial is already pending, nothing starts.
		if (setStaticInterstitial(this)) {
			Intent intent = new Intent();
			intent.setClass(activity, AdstirInterstitialActivity.class);
			if (ad) {
				if (showType == Type.FULLSCREEN) {
					intent.putExtra("fullMedia", fullMedia);
					intent.putExtra("fullSpot", fullSpot);
				}
				if (showType == Type.PLUSICON) {
					intent.putExtra("wvHeight", wvHeight);
					intent.putExtra("wvWidth", wvWidth);
					intent.putExtra("wvMedia", wvMedia);
					intent.putExtra("wvSpot", wvSpot);
					intent.putExtra("iconMedia", iconMedia);
					intent.putExtra("iconSpot", iconSpot);
				}
				// The location is attached only together with ad extras.
				if (location != null) {
					LocationParcelable parcelable = new LocationParcelable(
							location);
					intent.putExtra("location", parcelable);
				}
			}
			activity.startActivity(intent);
			// Plays the configured enter animation; 0 means no exit animation.
			activity.overridePendingTransition(animation, 0);
		}
	}

	/**
	 * Static handoff slot; show stays true from setStaticInterstitial until getStaticInterstitial
	 * takes the instance.
	 */
	private static AdstirInterstitial staticInterstitial = null;
	private static boolean show = false;

	private static synchronized boolean setStaticInterstitial(
			AdstirInterstitial inter) {
		Log.d("setStaticDialogListener");
		if (show == true)
			return false;
		show = true;
		staticInterstitial = inter;
		return true;
	}

	/**
	 * Returns the pending instance once and clears the slot so a new interstitial can be set;
	 * returns null when none is pending.
	 */
	static synchronized AdstirInterstitial getStaticInterstitial() {
		Log.d("getStaticDialogListener");
		if (show == true) {
			AdstirInterstitial returnInter = staticInterstitial;
			show = false;
			staticInterstitial = null;
			return returnInter;
		}
		return null;
	}

	private AdstirInterstitialListener listener;

	public AdstirInterstitialListener getListener() {
		return listener;
	}

	/**
	 * 設定情報の受信完了とエラー時のリスナー設定メソッド
	 */
	public void setListener(AdstirInterstitialListener listener) {
		this.listener = listener;
	}

	public static interface AdstirInterstitialListener {
		// 設定情報の受信完了時
		void onReceiveSetting();

		// 設定情報の受信失敗時
		void onFailedToReceiveSetting();
	}

	private AdstirInterstitialDialogListener dialoglistener;

	public AdstirInterstitialDialogListener getDialoglistener() {
		return dialoglistener;
	}

	/**
	 * ダイアログ操作時のリスナー設定メソッド
	 * 
	 * @param dialoglistener
	 */
	public void setDialoglistener(
			AdstirInterstitialDialogListener dialoglistener) {
		this.dialoglistener = dialoglistener;
	}

	public static interface AdstirInterstitialDialogListener {
		// Positiveボタンクリック時
		void onPositiveButtonClick();

		// Negativeボタンクリック時
		void onNegativeButtonClick();

		// 広告キャンセル時
		void onCancel();
	}

	/**
	 * Enter animation resource for the started activity.
	 */
	private int animation = android.R.anim.fade_in;

	public int getAnimation() {
		return animation;
	}

	public void setAnimation(int animation) {
		this.animation = animation;
	}

	private String dialogText = null;

	public String getDialogText() {
		return dialogText;
	}

	/**
	 * ダイアログの表示文言の設定メソッド
	 * 
	 * @param dialogText
	 */
	public void setDialogText(String dialogText) {
		this.dialogText = dialogText;
	}

	private int dialogTextColor = Color.WHITE;

	public int getDialogTextColor() {
		return dialogTextColor;
	}

	public void setDialogTextColor(int dialogTextColor) {
		this.dialogTextColor = dialogTextColor;
	}

	private Drawable dialogBackground = null;

	public Drawable getDialogBackground() {
		return dialogBackground;
	}

	public void setDialogBackground(Drawable dialogBackground) {
		this.dialogBackground = dialogBackground;
	}

	private String negativeButtonText = null;

	public String getNegativeButtonText() {
		return negativeButtonText;
	}

	public void setNegativeButtonText(String negativeButtonText) {
		this.negativeButtonText = negativeButtonText;
	}

	private int negativeButtonTextColor = Color.WHITE;

	public int getNegativeButtonTextColor() {
		return negativeButtonTextColor;
	}

	public void setNegativeButtonTextColor(int negativeButtonTextColor) {
		this.negativeButtonTextColor = negativeButtonTextColor;
	}

	private Drawable negativeButtonBackground = null;

	public Drawable getNegativeButtonBackground() {
		return negativeButtonBackground;
	}

	public void setNegativeButtonBackground(Drawable negativeButtonBackground) {
		this.negativeButtonBackground = negativeButtonBackground;
	}

	private String positiveButtonText = "Close";

	public String getPositiveButtonText() {
		return positiveButtonText;
	}

	public void setPositiveButtonText(String positiveButtonText) {
		this.positiveButtonText = positiveButtonText;
	}

	private int positiveButtonTextColor = Color.WHITE;

	public int getPositiveButtonTextColor() {
		return positiveButtonTextColor;
	}

	public void setPositiveButtonTextColor(int positiveButtonTextColor) {
		this.positiveButtonTextColor = positiveButtonTextColor;
	}

	private Drawable positiveButtonBackground = null;

	public Drawable getPositiveButtonBackground() {
		return positiveButtonBackground;
	}

	public void setPositiveButtonBackground(
			Drawable positiveButtonBackground) {
		this.positiveButtonBackground = positiveButtonBackground;
	}

	/**
	 * Passed to the activity as a LocationParcelable.
	 */
	private Location location;

	/**
	 * 位置情報
	 */
	public void setLocation(Location loc) {
		this.location = loc;
	}

}
