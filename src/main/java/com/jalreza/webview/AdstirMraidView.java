/*
 * Shows an ad banner by building an HTML page of request parameters and loading it into an
 * MraidWebView child. Window visibility and screen broadcasts drive start and stop. start checks
 * the configuration, creates the web view, asks GooglePlayId for an ID and then calls load on the
 * UI thread. load connects the web view's callbacks to the public Listener, builds the page with
 * createHTML and, when a refresh interval is set, schedules repeated loads. stop discards the web
 * view and the scheduler, so the next start builds both anew; isStart keeps a running cycle from
 * starting twice.
 */
package com.jalreza.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import com.jalreza.common.Dip;
import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdstirMraidView です。
 */

public class AdstirMraidView extends FrameLayout {
    /**
     * Adサイズを設定します。
     */
    public static class AdSize {

        /**
         * Marker value for width or height meaning "use the current display dimension", resolved
         * each time the size is queried.
         */
        private static final int FULL = -1;
        /**
         * Ad サイズ 320x50
         */
        public static final AdSize Size320x50   = new AdSize(320, 50);
        /**
         * Ad サイズ 300x250
         */
        public static final AdSize Size300x250  = new AdSize(300, 250);
        /**
         * Ad サイズ 320x100
         */
        public static final AdSize Size320x100    = new AdSize(320, 100);
        /**
         * Ad サイズ 300x100
         */
        public static final AdSize Size300x100  = new AdSize(300, 100);

        /**
         * Ad サイズ フルスクリーン
         */
        public static final AdSize SizeFullScreen  = new AdSize(FULL, FULL);
        /**
         * Either a fixed dip value or FULL.
         */
        private final int width;
        private final int height;

        /**
         * コンストラクタ
         * @param width 幅[dip]
         * @param height 高さ[dip]
         */
        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * AdSizeの幅[dip]を返します。
         * @param activity Activity
         * @return 幅[dip]
         */
        public int getWidth(Activity activity) {
            // A fixed width is returned unchanged; FULL reads the default display width in pixels
            // and converts it with Dip.pxToDip, so the result follows the current orientation.
            if (this.width != FULL) {
                return this.width;
            }
            @SuppressWarnings("deprecation")
            Display display = activity.getWindowManager().getDefaultDisplay();
            return Dip.pxToDip(activity, display.getWidth());
        }

        /**
         * AdSizeの高さ[dip]を返します。
         * @param activity Activity
         * @return 高さ[dip]
         */
        public int getHeight(Activity activity) {
            // Same resolution as getWidth, using the display height for FULL.
            if (this.height != FULL) {
                return this.height;
            }
            @SuppressWarnings("deprecation")
            Display display = activity.getWindowManager().getDefaultDisplay();
            return Dip.pxToDip(activity, display.getHeight());
        }

        /**
         * フルスクリーンか返します。
         * @return フルスクリーンか
         */
        public boolean fullscreen() {
            // Only FULL in both dimensions counts; AdSize(FULL, 50) takes its width from the
            // display but is still treated as inline.
            if (this.height == FULL && this.width == FULL) {
                return true;
            }
            return false;
        }
    }

    /**
     * Used for display metrics, system services, receiver registration and posting work to the UI
     * thread.
     */
    private final Activity activity;
    private final String baseUrl;
    private final String mediaId;
    private final int spotNo;
    private final String origin;
    private final AdSize adsize;
    /**
     * Created on the first load of a cycle when the interval is above zero; shut down and set to
     * null in stop.
     */
    private ScheduledExecutorService schedulerRote;
    /**
     * Created in start and set to null in stop, so load and createHTML must check or assume it is
     * non-null.
     */
    private MraidWebView wv;
    /**
     * Set once start passes its checks and cleared in stop; it prevents a second ID request and
     * load chain while one cycle is running.
     */
    private boolean isStart;
    /**
     * Chooses the page template in createHTML: 0 gives the production page and 1 to 4 give other
     * pages; any other value yields an empty string.
     */
    public static int TEST = 0;

    /**
     * Builds the adstir_vars JSON and embeds it in a page. A JSONException is swallowed, so params
     * may be incomplete. It reads wv.SUPPORT, so it may only be called while wv is non-null, as
     * load ensures.
     */
    private String createHTML(Activity ac, String mediaId, int spotNo, String origin, String uid, Long interval, boolean full, String reloadparam, boolean videoSupport) {

        JSONObject params = new JSONObject();
        try {
            params.put("ver", "3.0");// 3.0固定
            params.put("platform", "webview");// 固定で「webview」を指定します。
            params.put("origin", origin);// アプリで広告を表示する場合は、「{PACKAGE_NAME}」を指定します。

            params.put("app_id", mediaId);

            //アプリに割り当てられたスポット番号を指定します。0は指定できません。
            params.put("ad_spot", spotNo);

            //ビデオ広告表示タイプ
            params.put("video_support", videoSupport ? 1 : 0);

            // Added only when GooglePlayId returned an ID; the "id" key tags the kind of ID.
            if (uid != null) {
                params.put("id", "google");
                params.put("uid", uid);
            }

            //リロード間隔
            if (interval != null) {
                // Present only when getRefreshIntervalParam gives a value, so an interval of zero
                // omits the key.
                params.put("interval", interval);
            }

            // mraid_type is sent only when MraidWebView.mraidOn() allows it; fullscreen sizes
            // choose the interstitial variant from the current orientation.
            if (MraidWebView.mraidOn()) {
                if (full) {
                    if (ac.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        params.put("mraid_type", "interstitial_portrait");
                    } else {
                        params.put("mraid_type", "interstitial_landscape");
                    }
                } else {
                    params.put("mraid_type", "inline");
                }
            }

            params.put("sdk_vendor", "adstir");
            params.put("sdk_version", Integer.toString(MraidWebView.SDK_VER));
            // Anonymous JSONArray subclass whose instance initializer copies each entry of
            // wv.SUPPORT.
            params.put("supported_functions", new JSONArray() {
                {
                    for (String func : AdstirMraidView.this.wv.SUPPORT) {
                        put(func);
                    }

                }
            });

            if (reloadparam != null) {
                params.put("reload_parameter", reloadparam);
            }

            JSONObject attr = new JSONObject();
            // Location is optional and set through setLocation; it is read when the page is built,
            // so a new value applies on the next load.
            if (location != null) {
                attr.put("lat", location.getLatitude());
                attr.put("long", location.getLongitude());
                attr.put("acc", location.getAccuracy());
            }
            attr.put("model", Build.MODEL);
            attr.put("osv", Build.VERSION.RELEASE);
            // The SIM operator string is split into the first three digits as mcc and the rest as
            // mnc, e.g. "12345" gives mcc 123 and mnc 45. A short or non-numeric string throws, is
            // logged, and attr is still added without those keys.
            try {
                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                String mccmnc = telephonyManager.getSimOperator();
                if (mccmnc != null) {
                    attr.put("mcc", Integer.parseInt(mccmnc.substring(0, 3)));
                    attr.put("mnc", Integer.parseInt(mccmnc.substring(3, mccmnc.length())));
                }
            } catch (Exception e) {
                Log.d(e);
            }
            params.put("attr", attr);
        } catch (JSONException e1) {
        }

        // Synchronous scripts run in document order, so the MRAID script and the adstir_vars
        // definition are in place before the external ad script that follows them runs.
        StringBuilder str = new StringBuilder();
        if (TEST == 0) {
            str.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
            str.append("<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>Adstir RTB</title>" +
                    "<style type='text/css'>html, body{ margin:0;\npadding:0;}" +
                    "body{ text-align: center;}" +
            "</style>");
            str.append("</head>\n<body>");
            str.append("<script type=\"text/javascript\" src=\"").append(MraidWebView.gerMraidJS()).append("\"></script>");
            str.append("<script type=\"text/javascript\">var adstir_vars = ").append(params.toString()).append(";</script>");
            str.append("<script type=\"text/javascript\" src=\"https://js.ad-stir.com/js/adstir.js?20120726\"></script>");
            str.append("</body>\n</html>");
        } else if (TEST == 1) {
            str.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
            str.append("<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>Adstir RTB</title>" +
                    "<style type='text/css'>html, body{ margin:0;\npadding:0;}" +
                    "body{ text-align: center;}" +
            "</style>");
            str.append("</head>\n<body>");
            str.append("<script type=\"text/javascript\" src=\"").append(MraidWebView.gerMraidJS()).append("\"></script>");
            str.append("<script type=\"text/javascript\">var adstir_vars = ").append(params.toString()).append(";</script>");
            str.append("<script type=\"text/javascript\">adstir_vars.debug={url:{adtag:\"//test.ad-stir.com/sdk/nend.php2\",float:\"//js.ad-stir.com/js/adstir_float.js\"}};</script>");
            str.append("<script type=\"text/javascript\" src=\"http://test.ad-stir.com/test/adstir.js\"></script>");
            str.append("</body>\n</html>");
        } else if (TEST == 2) {
            str.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
            str.append("<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>Adstir RTB</title>" +
                    "<style type='text/css'>html, body, body > *{ margin:0;\npadding:0;}" +
                    "body{ text-align: center;}" +
            "</style>");
            str.append("</head>\n<body>");
            str.append("<script type=\"text/javascript\" src=\"").append(MraidWebView.gerMraidJS()).append("\"></script>");
            str.append("<script type=\"text/javascript\" src=\"http://test.ad-stir.com/tmp/mraidad.php2\"></script>");
            str.append("</body>\n</html>");
        } else if (TEST == 3) {
            str.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
            str.append("<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>Adstir RTB</title>" +
                    "<style type='text/css'>html, body, body > *{ margin:0;\npadding:0;}" +
                    "body{ text-align: center;}" +
            "</style>");
            str.append("</head>\n<body>");
            str.append("<iframe src=\"http://ad.fout.jp/5163/?ra=1187333\" style=\"border: 0px;\" width=\"320\" height=\"50\" frameborder=\"0\" scrolling=\"no\"></iframe>");
            str.append("</body>\n</html>");



        } else if (TEST == 4) {
            str.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
            str.append("<meta charset='UTF-8'><meta name='viewport' content='user-scalable=no, width=device-width, initial-scale=1.0'><title>Adstir RTB</title>" +
                    "<style type='text/css'>html, body { margin:0; padding:0;}" +
            "</style>");
            str.append("</head>\n<body>");
            str.append("<script type=\"text/javascript\" src=\"").append(MraidWebView.gerMraidJS()).append("\"></script>");
            str.append("<script type=\"text/javascript\" src=\"http://test.ad-stir.com/sdk/expand.php2\"></script>");
            str.append("</body>\n</html>");
        }


        // The whole page, parameters included, is written to the debug log.
        Log.d(str.toString());
        return str.toString();
    }

    /**
     * Constructor for XML inflation: the context is cast to Activity, so inflating with any other
     * context throws ClassCastException. The attributes supply the values passed here as null or
     * 0.
     */
    public AdstirMraidView(Context activity, AttributeSet attrs) {
        this((Activity) activity, attrs, null, 0, null, DEFAULT_INTERVAL);
    }

    /**
     * Programmatic constructor with the default 60-second refresh.
     */
    public AdstirMraidView(Activity activity, String mediaId, int spotNo, AdSize size) {
        this(activity, null, mediaId, spotNo, size, DEFAULT_INTERVAL);
    }
    /**
     * refreshInterval is normalised by setRefreshInterval; see its mapping.
     */
    public AdstirMraidView(Activity activity, String mediaId, int spotNo, AdSize size, long refreshInterval) {
        this(activity, null, mediaId, spotNo, size, refreshInterval);
    }
    /**
     * With attrs, it reads the unnamespaced attributes media, spot, adsize ("width,height") and
     * refresh_interval. spot is required in that case: a missing or non-numeric value makes
     * parseInt throw NumberFormatException, as does a non-numeric refresh_interval.
     */
    private AdstirMraidView(Activity activity, AttributeSet attrs, String mediaId, int spotNo, AdSize adsize, long refreshInterval) {
        super(activity, attrs);
        if (attrs != null) {
            String spotNoString = null;
            String refreshIntervalString = null;
            String adsizeString = null;
            {
                mediaId = attrs.getAttributeValue(null, "media");
                spotNoString = attrs.getAttributeValue(null, "spot");
                adsizeString = attrs.getAttributeValue(null, "adsize");
                refreshIntervalString = attrs.getAttributeValue(null, "refresh_interval");
                if (refreshIntervalString != null) {
                    refreshInterval = Long.parseLong(refreshIntervalString);
                }
                {
                    if (adsizeString != null) {
                        // "320,50" becomes AdSize(320, 50). Any other number of parts leaves
                        // adsize null, and start then returns without showing anything.
                        String[] sp = adsizeString.split(",");
                        if (sp.length == 2) {
                            int width = Integer.parseInt(sp[0]);
                            int height = Integer.parseInt(sp[1]);
                            adsize = new AdSize(width, height);
                        }

                    }
                }
            }
            spotNo = Integer.parseInt(spotNoString);
        }

        Log.i("init");
        Log.i("MEDIA-ID:" + mediaId);
        Log.i("SPOT-NO:" + spotNo);

        this.adsize = adsize;
        this.baseUrl = "http://android.sdk.ad-stir.com/";
        this.mediaId = mediaId;
        this.spotNo = spotNo;
        this.activity = activity;
        // The package name is sent as the origin parameter.
        this.origin = activity.getPackageName();

        this.setRefreshInterval(refreshInterval);

        this.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // createInstance must run before getInstance.
        CookieSyncManager.createInstance(activity);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();
    }

    /**
     * Visibility drives the lifecycle: shown registers the screen receiver and starts, anything
     * else unregisters and stops.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            registerReceiver();
            start();
        } else {
            unregisterReceiver();
            stop();
        }
    }

    /**
     * Releases the receiver, web view and scheduler before detaching.
     */
    @Override
    protected void onDetachedFromWindow() {
        unregisterReceiver();
        stop();
        super.onDetachedFromWindow();
    }

    private BroadcastReceiver receiver;

    /**
     * Unregisters any earlier receiver first, so repeated VISIBLE events keep one registration.
     * Screen off stops. Screen on starts only when the keyguard is not restricting input. User
     * present starts after unlock. start ignores calls while a cycle is running.
     */
    private void registerReceiver() {
        if (receiver != null) {
            this.activity.unregisterReceiver(receiver);
        }
        receiver = null;
        receiver =  new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(intent.getAction());
                if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                    stop();
                }else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    KeyguardManager keyguardmanager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                    if (keyguardmanager != null && !keyguardmanager.inKeyguardRestrictedInputMode()){
                        start();
                    }
                } else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    start();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        this.activity.registerReceiver(receiver, filter);
    }
    /**
     * Safe to call repeatedly; it does nothing when no receiver is registered.
     */
    private void unregisterReceiver() {
        if (receiver != null) {
            this.activity.unregisterReceiver(receiver);
        }
        receiver = null;
    }

    /**
     * Guard checks return silently, with no callback, when the size, spot, media ID or running
     * state forbid a start. Example: an XML adsize of "0,50" gives width 0 and stops here.
     */
    private void start() {
        Log.d("start");
        if (adsize == null) {
            return;
        }
        if (adsize.getWidth(this.activity) <= 0) {
            return;
        }
        if (adsize.getHeight(this.activity) <= 0) {
            return;
        }
        if (spotNo <= 0) {
            return;
        }
        if (mediaId == null) {
            return;
        }
        if (isStart) {
            return;
        }

        isStart = true;
        Log.d("start OK");

        // stop sets wv to null, so each new cycle creates a new web view with the size resolved at
        // that moment.
        if (this.wv == null) {
            if (adsize.fullscreen()) {
                this.wv = new MraidWebView(this.activity, this, MraidWebView.Type.interstitial, adsize.getWidth(this.activity), adsize.getHeight(this.activity), false);
            } else {
                this.wv = new MraidWebView(this.activity, this, MraidWebView.Type.inline1, adsize.getWidth(this.activity), adsize.getHeight(this.activity), false);
            }
            this.wv.setMediaId(mediaId);
            this.wv.setSpotNo(spotNo);
            // The extra text is appended to the default user agent after a space; setAppendUA
            // affects only web views created after it is called.
            if (this.appendUA != null) {
                this.wv.getSettings().setUserAgentString(this.wv.getSettings().getUserAgentString() + " " + this.appendUA);
            }
            this.addView(this.wv);
        }

        // The ID callback can arrive off the UI thread, so load is posted to the UI thread and any
        // exception from it is logged.
        GooglePlayId.getGooglePlayId(this.activity, new GooglePlayId.GooglePlayIdListenner() {
            @Override
            public void returnGooglePlayId(final String gid) {
                try {
                    AdstirMraidView.this.activity.runOnUiThread(new Runnable(){ // xxx UIThread必須
                        public void run()
                        {
                            try {
                                AdstirMraidView.this.load(gid, null);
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
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void load(final String gid, String reloadparam) {
        Log.d("load");
        if (this.wv == null) {
            return;
        }

        {
            this.wv.listener = new MraidWebView.Listener() {
                @Override
                public void returnApp() {
                    if (AdstirMraidView.this.listener != null) {AdstirMraidView.this.listener.onDismissAdScreen(AdstirMraidView.this);}
                }
                @Override
                public void openOther() {
                    if (AdstirMraidView.this.listener != null) {AdstirMraidView.this.listener.onLeaveApplication(AdstirMraidView.this);}
                }
                @Override
                public void openModal() {
                    if (AdstirMraidView.this.listener != null) {AdstirMraidView.this.listener.onPresentAdScreen(AdstirMraidView.this);}
                }
                @Override
                public void mraidInit() {
                    if (AdstirMraidView.this.listener != null) {AdstirMraidView.this.listener.init(AdstirMraidView.this);}
                }
                @Override
                public void reload(String param) {
                    AdstirMraidView.this.load(gid, param);
                }
            };
            if (!this.wv.isDialog()) {
                if (isConnected((ConnectivityManager)getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {

                    // Stops the current content before the new page replaces it.
                    this.wv.stop();
                    String html = createHTML(this.activity, mediaId, spotNo, this.origin, gid, getRefreshIntervalParam(), this.adsize.fullscreen(), reloadparam, this.wv.isVideoSupport());
                    this.wv.loadHtml(baseUrl, html);
                }
            }
        }
        // Only one scheduler per cycle. The delay is in seconds and fixed between ticks; with 60
        // the first reload comes 60 s after scheduling. Each tick posts load with no reload
        // parameter.
        if (schedulerRote == null && getRefreshInterval() > 0) {
            schedulerRote = Executors.newScheduledThreadPool(1);
            schedulerRote.scheduleWithFixedDelay(new Runnable(){ // UIスレッドで処理する
                public void run() {
                    AdstirMraidView.this.activity.runOnUiThread(new Runnable(){
                        public void run()
                        {
                            AdstirMraidView.this.load(gid, null);
                        }
                    });
                }
            }, getRefreshInterval(), getRefreshInterval(), TimeUnit.SECONDS);
        }
    }

    /**
     * wv is cleared before teardown so that any later load returns early. The view is removed only
     * while it is still a child of this layout, then destroyed.
     */
    private void stop() {
        Log.d("stop");
        isStart = false;
        MraidWebView del = this.wv;
        this.wv = null;
        if (del != null) {
            del.stop();
            ViewParent parent = del.getParent();
            if (parent == this) {
                this.removeView(del);
            }
            del.destroy();
        }

        // shutdownNow also cancels a pending tick; a posted load that already ran finds wv null.
        if (schedulerRote != null && !schedulerRote.isShutdown()) {
            schedulerRote.shutdownNow();
            schedulerRote = null;
        }
    }

    /**
     * No manager or no active network counts as offline. An exception is logged and counts as
     * connected, so the load goes ahead.
     */
    private boolean isConnected(ConnectivityManager cm) {
        try {
            if (cm == null) {
                return false;
            }
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null) {
                return false;
            }
            return ni.isConnected();
        } catch (Exception e) {
            Log.e(e);
        }
        return true;
    }

    /**
     * Every callback is a no-op, so subclasses override only the ones they need. They are read
     * through the web view listener when each event fires.
     */
    public static class Listener {
        /**
         * 広告初期化完了後に呼び出されます。
         * @param adstirMraidView
         */
        public void init(AdstirMraidView adstirMraidView) {
        }
        /**
         * 広告画面が起動時に呼び出されます。
         * @param adstirMraidView
         */
        public void onPresentAdScreen(AdstirMraidView adstirMraidView) {
        }
        /**
         * 広告画面が閉じられた時に呼び出されます。
         * @param adstirMraidView
         */
        public void onDismissAdScreen(AdstirMraidView adstirMraidView) {
        }
        /**
         * アプリがバックグラウンドに送られた時に呼び出されます。
         * @param adstirMraidView
         */
        public void onLeaveApplication(AdstirMraidView adstirMraidView) {
        }
    }

    /**
     * Read when each event fires, so setting it after load still takes effect.
     */
    private Listener listener = null;

    /**
     * Listener を取得します。
     * @return
     */
    public Listener getListener() {
        return listener;
    }
    /**
     * Listener を設定します。
     * @param listener
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }


    private String appendUA = null;

    /**
     * 広告リクエスト時にUser-Agentを追加します。
     * @param uastring
     */
    public void setAppendUA(String uastring) {
        this.appendUA = uastring;
    }

    /**
     * True only after SSP_INTERVAL was passed to setRefreshInterval.
     */
    private boolean mAdmob = false;

    /**
     * AdMobの場合のみ使用します。
     */
    public static final long SSP_INTERVAL     = -1; // AdMob SSP
    /**
     * リロードしない場合に設定します。
     */
    public static final long NO_INTERVAL     = 0;  // リロードしない
    /**
     * 最小インターバル（秒）へ設定します。
     */
    public static final long MIN_INTERVAL     = 30; // MIN
    /**
     * 60秒へ設定します。
     */
    public static final long DEFAULT_INTERVAL = 60; // デフォルトは60秒
    /**
     * Seconds between scheduled reloads; 0 means no timer.
     */
    private long mRefreshInterval = DEFAULT_INTERVAL;
    /**
     * 現在のリフレッシュインターバルの設定を取得します。
     * @return [秒]
     */
    private long getRefreshInterval() {

        return mRefreshInterval;
    }

    /**
     * In AdMob mode it sends MIN_INTERVAL (30) even though no local timer runs. Zero returns null,
     * so createHTML omits the key. Otherwise it returns the stored interval.
     */
    private Long getRefreshIntervalParam() {
        if (mAdmob) {
            return MIN_INTERVAL;
        }
        if (NO_INTERVAL == mRefreshInterval) {
            return null;
        }

        return mRefreshInterval;
    }

    /**
     * リフレッシュインターバルの設定を行います。
     * 設定しない場合はデフォルトの60秒が設定されます。
     *
     * ２種類の動作を行います。
     *
     * ・NO_INTERVAL(0)の場合はリフレッシュしません。
     *  活性時にのみリロードするので自前でタイマーをかける場合などにお使いください。
     *
     * ・SSP_INTERVAL(-1)の場合はAdMobに設定します。
     *
     *
     * @param sec [秒]
     */
    private void setRefreshInterval(long sec) {
        // Mapping examples: -1 enables AdMob mode with no local timer; 45 stays 45; 10 is raised
        // to 30; 0 or -5 become 0.
        if (SSP_INTERVAL == sec) {
            mAdmob = true;
            mRefreshInterval = NO_INTERVAL;
        } else if (MIN_INTERVAL <= sec) {
            mAdmob = false;
            mRefreshInterval = sec;
        } else if (NO_INTERVAL < sec) {
            mAdmob = false;
            mRefreshInterval = MIN_INTERVAL;
        } else {
            mAdmob = false;
            mRefreshInterval = NO_INTERVAL;
        }

        Log.d("Set RefreshInterval = " + mRefreshInterval);
    }

    private Location location;

    public void setLocation(Location location) {
        this.location = location;
    }
}
