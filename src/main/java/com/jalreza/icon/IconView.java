/*
 * Ad view that builds an ad request URL, reads the JSON reply, and either renders the returned
 * HTML through the base class or installs a mediation adapter whose view goes into the base
 * layout. The base class calls getUrl to build each request and makeHTML on the response. A
 * mediation reply creates an adapter through AdapterFactory and installs it with
 * synchronizedSetAdapter. When an installed adapter reports failure, reload records its id and
 * restarts the view, and the next getUrl sends every recorded id as exclude_network. The reloadId
 * list and the reload flag are shared by these two paths under a lock on the list.
 */
package com.jalreza.icon;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.jalreza.ad.BaseAdView;
import com.jalreza.common.Http;
import com.jalreza.common.Intent;
import com.jalreza.common.Log;
import com.jalreza.icon.mediationadapter.AdapterBase;
import com.jalreza.icon.mediationadapter.AdapterFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class IconView extends BaseAdView {
	private Activity mactivity;
	private String media;
	private String spot;
	private String slot;
	private String origin;

	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public IconView(Context context, String media, final int spot,
			final int slot) {
		super(context);
		init(context, media, spot, slot);
	}

	/**
	 * Reads media, spot and slot from unnamespaced XML attributes. If any is missing, empty or not
	 * an integer, it logs and returns before the second init, so the fields stay null. A bad
	 * interval is only logged. With null attrs, init runs with media null and spot and slot 0.
	 */
	private void init(Context context, AttributeSet attrs) {
		String media = null;
		int spot = 0;
		int slot = 0;
		if (attrs != null) {
			media = attrs.getAttributeValue(null, "media");
			String spot_str = attrs.getAttributeValue(null, "spot");
			String slot_str = attrs.getAttributeValue(null, "slot");
			if (media == null || media.length() == 0 || spot_str == null
					|| spot_str.length() == 0 || slot_str == null
					|| slot_str.length() == 0) {
				Log.e("IconView media param err");
				return;
			}
			try {
				spot = Integer.parseInt(spot_str);
			} catch (Exception e) {
				Log.e("IconView spot param err");
				return;
			}
			try {
				slot = Integer.parseInt(slot_str);
			} catch (Exception e) {
				Log.e("IconView slot param err");
				return;
			}
			String center_str = attrs.getAttributeValue(null, "center");
			if (center_str != null) {
				try {
					setCenter(Boolean.parseBoolean(center_str));
				} catch (Exception e) {
					Log.e("IconView center param err");
				}
			}
			String interval_str = attrs.getAttributeValue(null, "interval");
			if (interval_str != null) {
				try {
					setInterval(Long.parseLong(interval_str));
				} catch (Exception e) {
					Log.e("IconView interval param err");
				}
			}
		}
		init(context, media, spot, slot);
	}

	private void init(Context context, String media, final int spot,
			final int slot) {
		// mactivity stays null when the context is not an Activity. The SIM lookup in getUrl then
		// falls into its catch, and adapter fetch throws on the null activity.
		if (context instanceof Activity)
			mactivity = (Activity) context;

		Log.i("IconView init");
		this.media = media;
		// Stored as strings for URL building, then parsed back to int for Intent.send and adapter
		// fetch.
		this.spot = Integer.toString(spot);
		this.slot = Integer.toString(slot);
		origin = context.getPackageName();
	}

	@Override
	protected void stop() {
		super.stop();
	}

	@Override
	protected void start() {
		super.start();
	}

	/**
	 * A value of 100 selects the test endpoint in getUrl; any other value uses the distribution
	 * endpoint.
	 */
	public static int test = 0;
	/**
	 * Set by reload and consumed once by the next getUrl.
	 */
	private boolean reload = false;
	/**
	 * Ids of adapters that failed since the last normal request, guarded by synchronizing on this
	 * list. getUrl clears it when no reload is pending.
	 */
	private ArrayList<Integer> reloadId = new ArrayList<Integer>();

	/**
	 * Builds the URL the base class requests; a non-null gid is sent as uid. It also queues
	 * removal of any installed adapter before the new response arrives.
	 */
	@Override
	protected String getUrl(String gid) {

		String exclude = null;
		synchronized (reloadId) {
			if (reload) {
				exclude = "";
				for (Integer id : reloadId) {
					exclude += ",";
					exclude += id.toString();
				}
				// Each id gets a leading comma, so dropping the first character turns ids 3 and 7
				// from ",3,7" into "3,7". reload is set only after an id is added, so the list is
				// not empty here.
				exclude = exclude.substring(1);
			} else {
				reloadId.clear();
			}
			reload = false;
		}
		// Posted to the UI thread, so the old adapter is removed after this method returns, not
		// immediately.
		setAdapter(null);
		StringBuilder url = new StringBuilder();
		if (test == 100) {
			url.append("https://test.icon-ads.example/sdk/adi2/");
		} else {
			url.append("https://dist.icon-ads.example/adi2/");
		}

		url.append("?symbol=").append(Http.encodeURIComponent(media));
		url.append("&space_no=").append(spot);
		url.append("&slot=").append(slot);
		url.append("&origin=").append(Http.encodeURIComponent(origin));
		if (gid != null)
			url.append("&id=google").append("&uid=")
					.append(Http.encodeURIComponent(gid));

		// A random value from 0 to 0x7FFFFFFD makes successive URLs differ.
		Random rand = new Random();
		url.append("&t=").append(rand.nextInt(0x7FFFFFFE));
		if (exclude != null)
			url.append("&exclude_network=").append(exclude);
		// location comes from the base class; coordinates and accuracy are sent only when it is
		// set.
		if (location != null) {
			url.append("&lat=").append(location.getLatitude());
			url.append("&long=").append(location.getLongitude());
			url.append("&acc=").append(location.getAccuracy());
		}
		try {
			url.append("&model=").append(
					URLEncoder.encode(Build.MODEL, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			Log.d(e1);
		}
		url.append("&osv=").append(Build.VERSION.RELEASE);
		try {
			TelephonyManager manager = (TelephonyManager) mactivity
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The operator string is MCC digits followed by MNC digits; "44010" gives mcc=440 and
			// mnc=10. An empty code or a null mactivity throws into the catch and skips both. A
			// three-character code appends mcc before the mnc parse throws.
			String code = manager.getSimOperator();
			if (code != null) {
				url.append("&mcc=").append(Integer.parseInt(code.substring(0, 3)));
				url.append("&mnc=").append(Integer.parseInt(code.substring(3, code.length())));
			}
		} catch (Exception e1) {
			Log.d(e1);
		}
		url.append("&format=json");
		return url.toString();
	}

	/**
	 * Records the failed adapter's id under the list lock so the next getUrl excludes it. It then
	 * queues removal of that adapter and restarts the base view, which starts a fresh request.
	 */
	private synchronized void reload() {
		synchronized (reloadId) {
			reloadId.add(adapter.getId());
			reload = true;
		}
		setAdapter(null);
		stop();
		start();
	}

	/**
	 * The installed adapter, written only by synchronizedSetAdapter.
	 */
	private AdapterBase adapter;

	/**
	 * Defers the swap to the UI thread. If installing fails, the error is logged and another post
	 * removes whatever adapter is installed.
	 */
	private synchronized void setAdapter(final AdapterBase adapter) {
		post(new Runnable() {
			@Override
			public void run() {
				try {
					synchronizedSetAdapter(adapter);
				} catch (Exception e) {
					Log.e(e);
					setAdapter(null);
				}
			}
		});
	}

	/**
	 * Detaches and destroys the previous adapter first, so at most one adapter view sits in
	 * layout. A failure there is logged, and the new adapter is still installed.
	 */
	private synchronized void synchronizedSetAdapter(AdapterBase _adapter) {
		final AdapterBase adapter = _adapter;

		Log.d("synchronizedSetAdapter"
				+ (adapter != null ? adapter.toString() : "null"));
		try {
			if (this.adapter != null) {
				AdapterBase tmp = this.adapter;
				this.adapter = null;
				View adview = tmp.getAdView();
				if (adview != null) {
					layout.removeView(adview);
				}
				tmp.destoryImple();
			}
		} catch (Exception e) {
			Log.e(e);
		}
		if (adapter != null) {
			this.adapter = adapter;
			this.adapter.fetch(mactivity, Integer.parseInt(slot),
					new AdapterBase.AdapterListener() {

						@Override
						public void onReceived() {
						}

						@Override
						public void onFailed() {
							// Compares against the adapter captured for this fetch, so a failure
							// from an adapter that has since been replaced does not trigger
							// reload.
							if (IconView.this.adapter == adapter) {
								reload();
							}
						}

						@Override
						public void onClicked() {
						}
					});
			View adview = adapter.getAdView();
			if (adview != null) {
				FrameLayout.LayoutParams params;
				// Reuses the adapter view's own size params when present, else wraps content.
				// Gravity is top, centered horizontally or left-aligned depending on isCenter.
				if (adview.getLayoutParams() != null) {
					params = new FrameLayout.LayoutParams(
							adview.getLayoutParams());
					if (isCenter()) {
						params.gravity = Gravity.CENTER_HORIZONTAL
								| Gravity.TOP;
					} else {
						params.gravity = Gravity.TOP | Gravity.LEFT;
					}
				} else {
					params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					if (isCenter()) {
						params.gravity = Gravity.CENTER_HORIZONTAL
								| Gravity.TOP;
					} else {
						params.gravity = Gravity.TOP | Gravity.LEFT;
					}
				}
				Log.d(adapter.getAdView().toString());
				layout.addView(adapter.getAdView(), params);
			}
		}
	}

	/**
	 * Returns an empty string when a med reply yields an adapter. Otherwise a non-null html field
	 * goes to the base makeHTML. A null body, invalid JSON or no usable html gives null.
	 */
	@Override
	protected String makeHTML(String body) {
		if (body == null)
			return null;
		JSONObject json = null;
		try {
			json = new JSONObject(body);
		} catch (JSONException e) {
			return null;
		}
		try {
			if (json.has("adtype")
					&& json.getString("adtype").equals("med")) {
				if (json.has("med")) {
					AdapterBase a = AdapterFactory.getAdapter(json
							.getJSONObject("med"));
					// Runs on the calling thread rather than through setAdapter; a null adapter
					// still removes the previous one.
					synchronizedSetAdapter(a);
					if (a != null) {
						return "";
					} else {
						if (json.has("html")
								&& json.isNull("html") == false) {
							return super.makeHTML(json.getString("html"));
						}
						return null;
					}
				} else {
					if (json.has("html") && json.isNull("html") == false) {
						return super.makeHTML(json.getString("html"));
					}
					return null;
				}
			} else {
				if (json.has("html") && json.isNull("html") == false) {
					return super.makeHTML(json.getString("html"));
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			// Any failure, such as fetch rejecting a null activity, falls back to the html field
			// if present.
			Log.d("makeHTML Exception", e);
			if (json.has("html") && json.isNull("html") == false) {
				return super.makeHTML(json.optString("html"));
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns false only when parsing spot or the Intent.send call throws.
	 */
	@Override
	protected boolean sendIntent(final String url, final String action) {
		try {
			Intent.send(mactivity, action, url, null, media,
					Integer.parseInt(spot));
		} catch (Throwable e) {
			Log.e(e);
			return false;
		}
		return true;
	}
}
