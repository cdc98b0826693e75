/*
 * Requests and plays rewarded video ads, one spot per instance, on top of static state shared by
 * all instances. A static init response names the enabled spots and, for mediation, which adapter
 * classes to set up. Each load polls on a worker thread until that response exists, then requests
 * an ad from the handler's thread. The answer either selects a mediation adapter by class name or
 * feeds a built-in incentivized player. Both routes feed one set of private callbacks that track
 * canShow and the static isPlaying flag, send tracking beacons, notify the app listener and retry
 * failed ads with the failing network excluded.
 */
package com.jalreza.videoreward;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.jalreza.common.AdStirHttpClient;
import com.jalreza.common.AdStirHttpClient.AdStirHttpResponse;
import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAd;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAdListener;
import com.jalreza.videoincentive.AdstirVideo;
import com.jalreza.videoincentive.AdstirVideoIncentivizedError;
import com.jalreza.videoreward.mediationadapter.AdapterBase;
import com.jalreza.videoreward.mediationadapter.AdapterFactory;
import com.jalreza.videoreward.mediationadapter.AdapterListener;
import com.jalreza.webview.MraidWebView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * AdstirVideoReward is a ad network for reward video ad
 * Usage:
 * 1.AdstirVideoReward.init(Activity, mediaId, [spotNo, spotNo...])
 * 2.new AdstirVideoReward(Activity, mediaId, spotNo)
 * 3.AdstirVideoReward.load
 * 4.AdstirVideoReward.onLoad(spotNo)
 * 5.AdstirVideoReward.showRewardVideo
 * 6.AdstirVideoReward.onStart(spotNo)
 * 7.AdstirVideoReward.onFinished(spotNo)
 * 8.AdstirVideoReward.onClose(spotNo)
 */
public class AdstirVideoReward {
	/**
	 * Read only by setEndPoint, which init calls: 2, 3 and 4 pick EndPoint2 to EndPoint4, and any
	 * other value picks EndPoint1. It must be set before init to take effect.
	 */
	public static int TEST = 0;

	/**
	 * Type string for the built-in player route; it is compared with the ad response type and sent
	 * in the supports parameter as "vrm,vr".
	 */
	private static final String VIDEO_REWARD = "vr";
	/**
	 * Type string for the mediation route, matched against both the init and ad response types;
	 * adapter classes are set up only when the init response has it.
	 */
	static final String VIDEO_REWARD_MEDIATION = "vrm";
	/**
	 * Limit on excluded networks per load: onFailed retries while fewer than this many are
	 * excluded, so one load makes at most ten retries after its first request.
	 */
	private static final int MAX_RETRY_COUNT = 10;

	/**
	 * Supplies the five URLs used here: the ad request, the impression, incentive and transition
	 * beacons, and the init request.
	 */
	interface EndPoint {
		String Ad();
		String Impression();
		String Insentive();
		String Transition();
		String Init();
	}

	/**
	 * Default server set, used when TEST is not 2, 3 or 4.
	 */
	protected static class EndPoint1 implements EndPoint {
		@Override
		public String Ad() {
			return "https://ad.ad-stir.com/video/reward/dist";
		}
		@Override
		public String Impression() {
			return "https://tr.ad-stir.com/video/reward/play";
		}
		@Override
		public String Insentive() {
			return "https://tr.ad-stir.com/video/reward/fin";
		}
		@Override
		public String Transition() {
			return "https://tr.ad-stir.com/video/reward/clk";
		}
		@Override
		public String Init() {
			return "https://ad.ad-stir.com/video/reward/bs";
		}
	}

	/**
	 * Chosen when TEST is 2; only its ad and init URLs differ from EndPoint1.
	 */
	protected static class EndPoint2 implements EndPoint {
		@Override
		public String Ad() {
			return "http://stage.videoserver.example/video/reward/dist";
		}
		@Override
		public String Impression() {
			return "https://tr.ad-stir.com/video/reward/play";
		}
		@Override
		public String Insentive() {
			return "https://tr.ad-stir.com/video/reward/fin";
		}
		@Override
		public String Transition() {
			return "https://tr.ad-stir.com/video/reward/clk";
		}
		@Override
		public String Init() {
			return "http://stage.videoserver.example/video/reward/bs";
		}
	}
	/**
	 * for Test server
	 */
	protected static class EndPoint3 implements EndPoint {
		@Override
		public String Ad() {
			return "http://test.videoserver.example/test/video_reward/dist.php2";
		}
		@Override
		public String Impression() {
			return "http://test.videoserver.example/test/video_reward/impl.php2";
		}
		@Override
		public String Insentive() {
			return "http://test.videoserver.example/test/video_reward/inst.php2";
		}
		@Override
		public String Transition() {
			return "http://test.videoserver.example/test/video_reward/trans.php2";
		}
		@Override
		public String Init() {
			return "http://test.videoserver.example/test/video_reward/init.php2";
		}
	}

	/**
	 * Chosen when TEST is 4; under it the id listener also sets adid to a fixed value.
	 */
	protected static class EndPoint4 implements EndPoint {
		@Override
		public String Ad() {
			return "http://test.videoserver.example/test/video_reward/sample_we.php2";
		}
		@Override
		public String Impression() {
			return "http://stage-tr.videoserver.example/vr/play";
		}
		@Override
		public String Insentive() {
			return "http://stage-tr.videoserver.example/vr/fin";
		}
		@Override
		public String Transition() {
			return "http://stage-tr.videoserver.example/vr/clk";
		}
		@Override
		public String Init() {
			return "http://test.videoserver.example/test/video_reward/sample_init.php2";
		}
	}

	/**
	 * Chosen on each init; every URL built and every beacon sent here reads it, so init must run
	 * before load.
	 */
	private static EndPoint endPoint;

	/**
	 * Timeout passed to every HTTP call in this class.
	 */
	static final int TIMEOUT = 30 * 1000;
	/**
	 * Static, so shared by every instance: while any instance plays, showRewardVideo does nothing
	 * on all of them. onStart sets it; start failure, finish, close and resume clear it.
	 */
	private static boolean isPlaying = false;
	/**
	 * Null until an init request succeeds and parses. The load runnable waits for it, and
	 * getDistReceiveUrl reads its locale id without a null check.
	 */
	static AdstirVideoRewardInitResponse initResponse;

	// variables for private
	private String mediaId;
	private int spotNo;
	private Activity activity;
	/**
	 * Network keys in the form "nid|gid" to leave out of the next ad request. load empties it and
	 * reload keeps it, so its size counts the retries of the current load.
	 */
	private ArrayList<String> excludes = new ArrayList<>();

	/**
	 * True once an ad has loaded; cleared on load failure, start failure, finish and close.
	 */
	private boolean canShow = false;
	private AdstirVideoRewardListener listener;
	/**
	 * Static, so one value for every instance; sent as muid in ad requests and passed to each
	 * adapter's static init.
	 */
	private static String userId;
	static String userAgent;
	/**
	 * Static although set through an instance method, so a location set on one instance goes into
	 * the requests of all.
	 */
	private static Location location;
	private static String appVer;
	/**
	 * Set only for a mediation response and cleared at the start of each onReceive;
	 * showRewardVideo prefers it over the built-in player.
	 */
	private AdapterBase adapter;
	/**
	 * The last parsed ad response. Its gid, nid, rid and trk go into every beacon, and its nid and
	 * gid form the exclude key when a load fails.
	 */
	private AdstirVideoRewardDistResponse distResponse;
	/**
	 * Forwards adapter events to this instance's callbacks and adds the matching beacon:
	 * impression on start, incentive on reward, transition on click.
	 */
	private AdapterListener adapterListener = new AdapterListener() {
		@Override
		public void onLoad(int spot_no) {
			AdstirVideoReward.this.onLoad(spot_no);
		}

		@Override
		public void onFailed(int spot_no) {
			AdstirVideoReward.this.onFailed(spot_no);
		}

		@Override
		public void onClicked() {
			AdstirVideoReward.this.transition();
		}

		@Override
		public void onFinished(AdstirVideoRewardResult result) {
			AdstirVideoReward.this.onFinished(result);
		}

		@Override
		public void onStart() {
			AdstirVideoReward.this.impression();
			AdstirVideoReward.this.onStart();
		}

		@Override
		public void onStartFailed(int spot_no) {
			AdstirVideoReward.this.onStartFailed(spot_no);
		}

		@Override
		public void onReward() {
			AdstirVideoReward.this.insentive();
			AdstirVideoReward.this.onReward();
		}

		@Override
		public void onRewardCanceled() {
			AdstirVideoReward.this.onRewardCanceled();
		}

		@Override
		public void onClose() {
			AdstirVideoReward.this.onClose();
		}
	};

	/**
	 * When not null, it is sent as uid with uid_type google in both request URLs and handed to
	 * each mediation adapter.
	 */
	static String adid;

	// General Functions
	/**
	 * initialize library
	 *
	 * @param activity
	 *            set android activity
	 * @param mediaId
	 *            set media id
	 * @param spotNos
	 *            set spot nos
	 */
	public static void init(Activity activity, String mediaId, int[] spotNos) {
		Log.d("AdstirVideoReward::init");
		// The endpoint must be chosen before initRequest builds the init URL and before any load.
		setEndPoint();
		// Stored statically; later requests use it for the ua parameter and the User-Agent header.
		userAgent = Http.getUA(activity.getApplicationContext());

		initRequest(activity, mediaId, spotNos);
	}

	private static void setEndPoint() {
		if (TEST == 2) {
			endPoint = new EndPoint2();
		} else if (TEST == 3) {
			endPoint = new EndPoint3();
		} else if (TEST == 4) {
			endPoint = new EndPoint4();
		} else {
			endPoint = new EndPoint1();
		}
	}

	/**
	 * Constructor
	 *
	 * @param activity
	 *            set valid activity
	 * @param mediaId
	 *            set media id
	 * @param spotNo
	 *            set spot no
	 */
	public AdstirVideoReward(Activity activity, String mediaId, int spotNo) {
		Log.d("Construct AdstirVideoReward");
		this.activity = activity;
		this.mediaId = mediaId;
		this.spotNo = spotNo;
	}

	/**
	 * run in child thread
	 */
	private Handler handler = new Handler();

	// waits for the init response, then requests an ad on the handler's thread; without one in
	// ten seconds the listener is told that the load failed
	private Runnable runnable = new Runnable() {
		public void run() {
			// 1000 polls of 10 ms each make the ten-second wait; an interrupt is logged and the
			// loop goes on to the next poll.
			for (int i = 0; i < 1000; i++) {
				try {
					if (initResponse != null) {
						handler.post(new Runnable() {
							public void run() {
								// A spot missing from the init response's list gets no ad request
								// and no listener callback at all.
								if (initResponse.getSpotNos().contains(
										AdstirVideoReward.this.spotNo)) {
									getDist();
								}
							}
						});
						break;
					}
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Log.e(e);
				}
			}
			// Still null after the loop means the wait ran out. The failure goes straight to the
			// listener, not through onFailed, so no retry follows.
			if (initResponse == null) {
				handler.post(new Runnable() {
					public void run() {
						AdstirVideoRewardListener listener = getAdstirVideoRewardListener();
						if (listener != null) {
							listener.onFailed(AdstirVideoReward.this.spotNo);
						}
					}
				});
			}
		}
	};

	private AdstirIncentivizedVideoAd aiva;

	/**
	 * start loading AD
	 */
	public void load() {
		// A fresh exclude list restarts the retry count. reload keeps the list, so each retry also
		// excludes every network that failed earlier in the load.
		excludes = new ArrayList<>();
		Log.d("AdstirVideoReward::load");
		Thread t = new Thread(runnable);
		t.start();
	}

	private void reload() {
		Log.d("AdstirVideoReward::reload");
		Thread t = new Thread(runnable);
		t.start();
	}

	/*
	 * Initialize mediation
	 */
	private static void initRequest(Activity activity, String mediaId,
			int[] spotNos) {
		GooglePlayId.getGooglePlayId(activity,
				new InitRequestListener(activity, mediaId, spotNos));
	}

	/**
	 * When the id lookup ends, builds the init URL and fetches it with an AsyncTask off the main
	 * thread. It stores the parsed result in initResponse, and for a mediation response it starts
	 * a thread that sets up the adapter classes.
	 */
	private static class GooglePlayIdListener implements
			GooglePlayId.GooglePlayIdListenner {
		private String mediaId;
		private int[] spotNos;
		private Activity act;

		GooglePlayIdListener(Activity act, String mediaId, int[] spotNos) {
			this.act = act;
			this.mediaId = mediaId;
			this.spotNos = spotNos;
		}

		@Override
		public void returnGooglePlayId(String gid) {
			// getting tracking adid is finish
			if (endPoint instanceof EndPoint4) {
				adid = "TestAdvertisingID";
			}

			String url = AdstirVideoReward.getInitializeUrl(act, mediaId,
					spotNos);

			new AsyncTask<String, Void, AdStirHttpResponse>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected AdStirHttpResponse doInBackground(String... params) {
					Log.d(params[0]);
					Log.d("AdstirVideoReward::Init");
					AdStirHttpClient http = new AdStirHttpClient(params[0],
							TIMEOUT);
					return http.get();
				}

				@Override
				protected void onPostExecute(AdStirHttpResponse response) {
					// A null response or a non-200 code leaves initResponse as it was; if that was
					// null, every waiting load gives up after ten seconds.
					if (response != null) {
						if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
							String result = response.getResponseBody();
							Log.d("AdstirVideoReward::Init::RESULT::" + result);
							Log.d("AdstirVideoReward::Init::OK");
							// Assigned before the type check, so waiting load runnables see it
							// even when no adapter setup follows.
							initResponse = AdstirVideoRewardInitResponse
									.getInitResponse(result);
							if (initResponse != null) {
								if (initResponse.getType().equals(
										VIDEO_REWARD_MEDIATION)) {
									Activity activity = act;
									// start other thread
									Runnable initAdapter = new InitAdapterRunnable(
											activity);
									// Adapter setup runs on its own thread, not on the main thread
									// that runs onPostExecute.
									Thread initAdapterThread = new Thread(
											initAdapter);
									initAdapterThread.start();
								}
							}
						} else {
							Log.e("AdstrVideoReward::Init::ERROR");
							Log.e("AdstrVideoReward::Init::ERROR::CODE::"
									+ response.getResponseCode());
						}
					} else {
						Log.e("AdstirVideoReward::Init::ERROR");
					}

					super.onPostExecute(response);
				}
			}.execute(url);
		}
	};

	/**
	 * Calls each adapter class's static init method once, by reflection, with the full config list
	 * and the media user id. Only the HashMap's keys are used, so repeated class names collapse:
	 * configs naming A, B, A call A.init and B.init once each. It reads the static initResponse
	 * field, which must already be set.
	 */
	static void initAdapter(Activity activity,
			AdstirVideoRewardInitResponse initResponse) {
		if (AdstirVideoReward.initResponse.getType().equals(
				VIDEO_REWARD_MEDIATION)) {
			ArrayList<AdstirVideoRewardConfig> configs = AdstirVideoReward.initResponse
					.getConfigs();
			Iterator<AdstirVideoRewardConfig> ite = configs.iterator();
			HashMap<String, String> classNames = new HashMap<String, String>();
			while (ite.hasNext()) {
				AdstirVideoRewardConfig config = ite.next();
				classNames.put(config.getClassName(), null);
			}
			Set<String> keys = classNames.keySet();
			@SuppressWarnings("rawtypes")
			Iterator cite = keys.iterator();
			String methodName = "init";
			while (cite.hasNext()) {
				String className = (String) cite.next();
				Log.d("AdstirVideoReward::init::runStaticMethod::" + className);
				AdapterFactory.runStaticMethod(
						"com.jalreza.videoreward.mediationadapter." + className,
						methodName, activity, configs, getMediaUserID());
			}
		}
	}

	// Internal Functions

	private void getDist() {
		// Initialize variables
		String url = getDistReceiveUrl();

		// http
		new AsyncTask<String, Void, AdStirHttpResponse>() {
			// Runs off the main thread. It first sends any stored tracking URLs, then requests an
			// ad with the stored user agent as the User-Agent header.
			@Override
			protected AdStirHttpResponse doInBackground(String... params) {
				AdapterBase.hitStoredTrackUrl(activity
						.getApplicationContext());
				Log.d(params[0]);
				Log.d("AdstirVideoReward::load::getDist");

				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("User-Agent", userAgent);
				AdStirHttpClient http = new AdStirHttpClient(params[0],
						TIMEOUT, headers);
				AdStirHttpResponse response = http.get();
				// With no response at all, it waits 1.5 s before reporting, which spaces out the
				// retries that onFailed starts.
				if (response == null) {
					try {
						Log.d("Wait 1500msec");
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						Log.e(e);
					}
				}
				return response;
			}

			@Override
			protected void onPostExecute(AdStirHttpResponse response) {
				// A missing response goes through onFailed, so it can retry with the current
				// exclude list.
				if (response == null) {
					onFailed(AdstirVideoReward.this.spotNo);
					return;
				}

				String result = response.getResponseBody();
				int code = response.getResponseCode();

				AdstirVideoRewardListener listener = getAdstirVideoRewardListener();
				// A 200 needs a non-empty body; an empty one ends in the last branch. Only a 200
				// that fails to parse or is disabled goes through onFailed and can retry; 204 and
				// other codes tell the listener at once.
				if (code == HttpURLConnection.HTTP_OK && result != null
						&& result.length() > 0) {
					// 200
					Log.d("AdstirVideoReward::load::getDist::OK");
					distResponse = AdstirVideoRewardDistResponse
							.getDistResponse(activity, result);
					if (distResponse != null && distResponse.isEnable()) {
						onReceive(distResponse);
					} else {
						onFailed(AdstirVideoReward.this.spotNo);
					}
				} else if (code == HttpURLConnection.HTTP_NO_CONTENT) {
					// 204
					Log.d("AdstirVideoReward::load::getDist::NO_AD");
					if (listener != null) {
						listener.onFailed(AdstirVideoReward.this.spotNo);
					}
				} else {
					// others
					Log.d("AdstirVideoReward::load::getDist::SOMETHING_IS_WRONG");
					if (listener != null) {
						listener.onFailed(AdstirVideoReward.this.spotNo);
					}
				}

				super.onPostExecute(response);
			}

		}.execute(url);
	}

	/**
	 * Sends a beacon to the given endpoint with the last ad response's ids, for example
	 * endpoint?gid=3&nid=7&rid=r&trk=t. It does nothing before any ad response, and the result is
	 * only logged.
	 */
	private void sendRequest(String endpoint) {
		if (distResponse != null) {
			String url = String.format(Locale.getDefault(),
					"%s?gid=%d&nid=%d&rid=%s&trk=%s", endpoint, distResponse
							.getGid(), distResponse.getNid(), distResponse
							.getRid(), distResponse.getTrk());
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					Log.d(params[0]);
					return Http.getHttp(params[0], TIMEOUT, userAgent);
				}

				@Override
				protected void onPostExecute(String result) {
					if (result != null && result.length() > 0) {
						Log.i("Succeed to send.");
					} else {
						Log.e("Failed to send.");
					}
					super.onPostExecute(result);
				}

			}.execute(url);
		}
	}

	/**
	 * Joins the numbers with the separator and no trailing one: ',' with {1, 2, 3} gives "1,2,3",
	 * and an empty array gives an empty string.
	 */
	private static String implode(char s, int[] array) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]);
			if (i != array.length - 1) {
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * return valid request url
	 *
	 * @param activity
	 * @param mediaId
	 * @param spotNos
	 * @return valid request url
	 */
	static String getInitializeUrl(Activity activity, String mediaId,
			int[] spotNos) {
		HashMap<String, String> map = new HashMap<>();
		// required params
		map.put("app_id", mediaId);
		map.put("spot_nos", AdstirVideoReward.implode(',', spotNos));
		if (adid != null) {
			map.put("uid", adid);
			map.put("uid_type", "google");
		}
		map.put("sdk_ver", Integer.toString(MraidWebView.SDK_VER));
		map.put("osv", Build.VERSION.RELEASE);
		map.put("device", Build.MODEL);
		map.put("ua", userAgent);
		map.put("locale", Locale.getDefault().toString());
		map.put("cb", Integer.toString(new Random().nextInt())); // random number
		map.put("supports", VIDEO_REWARD_MEDIATION + "," + VIDEO_REWARD);
		if (appVer != null) {
			map.put("app_ver", appVer);
		}
		// option params
		if (location != null) {
			map.put("lat", String.valueOf(location.getLatitude()));
			map.put("long", String.valueOf(location.getLongitude()));
			map.put("acc", String.valueOf(location.getAccuracy()));
		}
		// option params
		try {
			// The first three characters of the SIM operator code are the mcc, the rest the mnc.
			// For example, "44010" gives mcc 440 and mnc 10, and parseInt drops leading zeros, so
			// "44001" gives mnc 1. A short or non-numeric code throws and is caught; the field
			// that failed and any after it are left out.
			TelephonyManager telephonyManager = (TelephonyManager) activity
					.getApplicationContext().getSystemService(
							Context.TELEPHONY_SERVICE);
			String mccmnc = telephonyManager.getSimOperator();
			if (mccmnc != null) {
				map.put("mcc", String.valueOf(Integer.parseInt(mccmnc
						.substring(0, 3))));
				map.put("mnc", String.valueOf(Integer.parseInt(mccmnc
						.substring(3, mccmnc.length()))));
			}
		} catch (Exception e) {
			Log.d(e);
		}
		return Http.makeURL(endPoint.Init(), map);
	}

	/**
	 * Builds the ad request URL for this spot. It reads initResponse unchecked, so it must run
	 * only after the load runnable has seen the init response.
	 */
	private String getDistReceiveUrl() {
		// create params
		HashMap<String, String> map = new HashMap<>();

		// required params
		map.put("app_id", mediaId);
		map.put("spot_no", Integer.toString(spotNo));
		String userId = getMediaUserID();
		if (userId != null) {
			map.put("muid", getMediaUserID());
		}
		if (adid != null) {
			map.put("uid", adid);
			map.put("uid_type", "google");
		}
		map.put("sdk_ver", Integer.toString(MraidWebView.SDK_VER));

		// Added Exclude
		StringBuilder excls = new StringBuilder();
		// Joins the exclude keys with commas and trims the trailing one: ["7|3", "9|5"] gives
		// "7|3,9|5". An empty list adds no excl_ids.
		for (String id : excludes) {
			excls.append(id).append(",");
		}
		String excl_ids = excls.toString();
		if (excl_ids.length() > 0) {
			excl_ids = excl_ids.substring(0, excl_ids.length() - 1);
			map.put("excl_ids", excl_ids);
		}

		map.put("osv", Build.VERSION.RELEASE);
		map.put("device", Build.MODEL);
		map.put("ua", userAgent);
		map.put("locale", Locale.getDefault().toString());
		map.put("locale_id", String.valueOf(initResponse.getLid()));
		map.put("cb", Integer.toString(new Random().nextInt())); // random number
		map.put("supports", VIDEO_REWARD_MEDIATION + "," + VIDEO_REWARD);
		if (appVer != null) {
			map.put("app_ver", appVer);
		}
		// option params
		if (location != null) {
			map.put("lat", String.valueOf(location.getLatitude()));
			map.put("long", String.valueOf(location.getLongitude()));
			map.put("acc", String.valueOf(location.getAccuracy()));
		}
		// option params
		try {
			// Same carrier lookup as in getInitializeUrl.
			TelephonyManager telephonyManager = (TelephonyManager) activity
					.getApplicationContext().getSystemService(
							Context.TELEPHONY_SERVICE);
			String mccmnc = telephonyManager.getSimOperator();
			if (mccmnc != null) {
				map.put("mcc", String.valueOf(Integer.parseInt(mccmnc
						.substring(0, 3))));
				map.put("mnc", String.valueOf(Integer.parseInt(mccmnc
						.substring(3, mccmnc.length()))));
			}
		} catch (Exception e) {
			Log.d(e);
		}
		return Http.makeURL(endPoint.Ad(), map);
	}

	// Getter and Setter

	/**
	 * get AdstirVideoReward listener
	 *
	 * @return AdstirVideoReward listener
	 */
	public AdstirVideoRewardListener getAdstirVideoRewardListener() {
		return this.listener;
	}

	/**
	 * set AdstirVideoReward listener
	 *
	 * @param listener
	 *            AdstirVideoReward listener instance
	 */
	public void setAdstirVideoRewardListener(AdstirVideoRewardListener listener) {
		this.listener = listener;
	}

	/**
	 * Picks the playback route from the response type and starts fetching. A type matching neither
	 * constant does nothing, and no callback follows. Clearing adapter first keeps showRewardVideo
	 * from using a stale adapter after a built-in ad arrives.
	 */
	private void onReceive(AdstirVideoRewardDistResponse distResponse) {
		adapter = null;
		if (distResponse.getType().equals(VIDEO_REWARD_MEDIATION)) {
			// Looks up the adapter class by name in the mediationadapter package; a null result
			// counts as a load failure and can retry.
			adapter = AdapterFactory.getAdapter("com.jalreza.videoreward.mediationadapter."
					+ distResponse.getMediationClassName());
			if (adapter != null) {
				adapter.setParameters(distResponse.getMediationParameters());
				adapter.setAdId(AdstirVideoReward.adid);
				adapter.setDistResponse(distResponse);
				Log.d("AdstirVideoReward::load::getDist::onReceive::"
						+ distResponse.getMediationClassName());
				adapter.fetch(activity, adapterListener, spotNo);
			} else {
				onFailed(spotNo);
			}
		} else if (distResponse.getType().equals(VIDEO_REWARD)) {
			// The player and its listener are built once per instance and reused for later
			// responses; destroy clears the player so the next response rebuilds it.
			if (aiva == null) {
				aiva = new AdstirIncentivizedVideoAd(this.activity, mediaId,
						spotNo);
				aiva.setAdstirIncentivizedVideoAdListener(new AdstirIncentivizedVideoAdListener() {
					@Override
					public void onVideoStarted() {
						// called when video start to receive
						AdstirVideoReward.this.impression();
						AdstirVideoReward.this.onStart();
					}

					@Override
					public void onVideoCompleted() {
						// called when video finished
						AdstirVideoReward.this
								.onFinished(new AdstirVideoRewardResult());
					}

					// Showing and hiding the player map to resume and pause; resume also clears
					// isPlaying.
					@Override
					public void onShow() {
						AdstirVideoReward.this.resume();
					}

					@Override
					public void onIncentivized(boolean completed) {
						if (completed) {
							AdstirVideoReward.this.onReward();
						} else {
							AdstirVideoReward.this.onRewardCanceled();
						}
					}

					@Override
					public void onHide() {
						AdstirVideoReward.this.pause();
					}

					@Override
					public void onFetchedFailed(AdstirVideoIncentivizedError error) {
						onFailed(AdstirVideoReward.this.spotNo);
					}

					@Override
					public void onFetched(AdstirIncentivizedVideoAd adstirIVA) {
						onLoad(AdstirVideoReward.this.spotNo);
					}

					@Override
					public void onClose() {
						// Stored tracking URLs are sent on a new thread, as getDist also sends
						// them in the background.
						new Thread(new Runnable() {
							public void run() {
								AdapterBase.hitStoredTrackUrl(activity
										.getApplicationContext());
							}
						}).start();

						AdstirVideoReward.this.onClose();
					}
				});
			}
			AdstirVideo video = distResponse.getVideo();
			// A response of this type without a video counts as a load failure and can retry.
			if (video != null) {
				aiva.load(distResponse.getVideo());
			} else {
				onFailed(spotNo);
			}
		}
	}

	/**
	 * return true if loaded successfully
	 *
	 * @return true if loaded successfully
	 */
	public boolean canShow() {
		return canShow;
	}

	/**
	 * Retries while fewer than MAX_RETRY_COUNT keys are excluded and an ad response exists, adding
	 * that response's "nid|gid" key first. For example, the eleventh failure in one load finds ten
	 * keys and reaches the listener. With no ad response yet, the listener is told at once.
	 */
	private void onFailed(int spot_no) {
		Log.d("AdstirVideoReward::onFailed::" + spot_no);
		canShow = false;
		int retry = excludes.size();
		if (retry < MAX_RETRY_COUNT) {
			Log.d("AdstirVideoReward::RETRY::" + spot_no);
			if (distResponse != null) {
				// Added exclude
				excludes.add(String.valueOf(distResponse.getNid()) + "|"
						+ distResponse.getGid());
				reload();
				return;
			}
		}
		AdstirVideoRewardListener listener = getAdstirVideoRewardListener();
		if (listener != null) {
			listener.onFailed(spot_no);
		}
	}

	private void onStart() {
		isPlaying = true;
		AdstirVideoRewardListener listener = getAdstirVideoRewardListener();
		if (listener != null) {
			listener.onStart(spotNo);
		}
	}

	private void onStartFailed(int spot_no) {
		isPlaying = false;
		canShow = false;
		AdstirVideoRewardListener listener = getAdstirVideoRewardListener();
		if (listener != null) {
			listener.onStartFailed(spot_no);
		}
	}

	@SuppressWarnings("unused")
	private void onFinished(AdstirVideoRewardResult result) {
		isPlaying = false;
		canShow = false;
		AdstirVideoRewardListener listener = getAdstirVideoRewardListener();
		if (listener != null) {
			listener.onFinished(spotNo);
		}
	}

	/**
	 * Only this callback is posted to the UI thread; the others call the listener on whatever
	 * thread reports the event.
	 */
	private void onLoad(final int spot_no) {
		canShow = true;
		final AdstirVideoRewardListener listener = getAdstirVideoRewardListener();
		if (listener != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onLoad(spot_no);
				}
			});
		}
	}

	private void onReward() {
		AdstirVideoRewardListener listener = getAdstirVideoRewardListener();
		if (listener != null) {
			listener.onReward(spotNo);
		}
	}

	private void onRewardCanceled() {
		AdstirVideoRewardListener listener = getAdstirVideoRewardListener();
		if (listener != null) {
			listener.onRewardCanceled(spotNo);
		}
	}

	private void onClose() {
		canShow = false;
		isPlaying = false;
		AdstirVideoRewardListener listener = getAdstirVideoRewardListener();
		if (listener != null) {
			listener.onClose(spotNo);
		}
	}

	/**
	 * The three beacon methods differ only in the endpoint URL passed to sendRequest.
	 */
	private void impression() {
		sendRequest(endPoint.Impression());
	}

	private void insentive() {
		sendRequest(endPoint.Insentive());
	}

	private void transition() {
		sendRequest(endPoint.Transition());
	}

	/**
	 * Show RewardVideo
	 */
	public void showRewardVideo() {
		// Does nothing while any instance is playing or before an ad was received; a mediation
		// adapter is chosen over the built-in player.
		if (adapter != null && isPlaying == false) {
			Log.d("adapter:" + adapter + ", isPlaying:" + isPlaying);
			adapter.show(spotNo);
		} else if (aiva != null && isPlaying == false) {
			aiva.show();
		} else {
			Log.d("adapter:" + adapter + ", isPlaying:" + isPlaying);
			return;
		}
	}

	/**
	 * resume other player video
	 */
	public void resume() {
		// Clearing isPlaying here lets showRewardVideo run again even if no close event arrived.
		isPlaying = false;
		if (adapter != null)
			adapter.resume(activity);
	}

	/**
	 * resume other player video
	 */
	public void resume(Activity activity) {
		// Replaces the activity before resuming, so later requests and adapter calls use the new
		// one.
		this.activity = activity;
		Log.d("AdstirVideoReward::resume");
		resume();
	}

	/**
	 * pause other player video
	 */
	public void pause() {
		if (adapter != null) {
			adapter.pause();
		}
	}

	/**
	 * pause other player video
	 */
	public void pause(Activity activity) {
		this.activity = activity;
		Log.d("AdstirVideoReward::pause");
		pause();
	}

	/**
	 * must to release reward video
	 */
	public void destroy() {
		// Releases only the built-in player; the mediation adapter stays set.
		if (aiva != null) {
			aiva.destroy();
			aiva = null;
		}
	}

	/**
	 * set location infomation optional
	 *
	 * @param location
	 *            android location
	 */
	public void setLocation(Location location) {
		// Writes the static field, so it applies to every instance and to the init URL.
		AdstirVideoReward.location = location;
	}

	/**
	 * App version (using name) optional
	 *
	 * @param appName
	 *            String
	 */
	public void setAppVersion(String appName) {
		// Static as well; sent as app_ver in both init and ad requests when not null.
		AdstirVideoReward.appVer = appName;
	}

	/**
	 * set media's user id
	 *
	 * @param userId
	 *            media's user id
	 */
	public static void setMediaUserID(String userId) {
		AdstirVideoReward.userId = userId;
	}

	/**
	 * get media user id
	 *
	 * @return media's user id
	 */
	public static String getMediaUserID() {
		return userId;
	}

	/**
	 * get reward currency
	 *
	 * @return reward currency
	 */
	public String getRewardCurrency() {
		// Null until an ad response has been parsed; after that, it reflects the last one.
		if (distResponse == null) {
			return null;
		}
		return distResponse.getCurrency();
	}

	/**
	 * get reward amount
	 *
	 * @return reward amount
	 */
	public String getRewardAmount() {
		if (distResponse == null) {
			return null;
		}
		return distResponse.getAmount();
	}
}
