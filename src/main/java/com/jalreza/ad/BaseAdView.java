/*
 * Shows HTML ads in a WebView inside a vertical LinearLayout and reloads them on a fixed schedule.
 * Window visibility and screen-off, screen-on and unlock broadcasts call start and stop, which
 * create and tear down the scheduler and WebView. Each load asks GooglePlayId for an id, has the
 * subclass build a URL from it, and fetches the reply on a background thread while a watchdog
 * thread waits out the timeout. Both threads report through setAdStatus, which keeps only the
 * first outcome of each round and posts the listener callback to the handler. Subclasses supply
 * getUrl and sendIntent, which receives every link the ad follows.
 */
package com.jalreza.ad;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Http;
import com.jalreza.common.Log;

import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class BaseAdView extends LinearLayout {
	/**
	 * Seconds, used both as the HTTP timeout and as the watchdog sleep (10 × 1000 = 10000 ms).
	 */
	private static final int TIMEOUT = 10;
	private static final int DEFAULT_INTERVAL = 60;
	private static final int MIN_INTERVAL = 30;
	/**
	 * Reload intervals are in seconds; NO_INTERVAL turns off scheduled reloads.
	 */
	public static final int NO_INTERVAL = 0;

	/**
	 * Set from Http.getUA in the constructors and sent with each ad request.
	 */
	private String ua;
	private Context context;
	private Handler handler;
	
	protected FrameLayout layout = null;

	/**
	 * Builds the ad request URL from the id string that GooglePlayId returns.
	 */
	protected abstract String getUrl(String gid);
	
	/**
	 * The no-argument Handler binds to the constructing thread's looper, so every posted callback,
	 * WebView change and reload runs on that thread.
	 */
	public BaseAdView(Context context) {
		super(context);
		ua = "Android";
		setOrientation(LinearLayout.VERTICAL);
		layout = new FrameLayout(context);
		this.addView(layout, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
		ua = Http.getUA(context);
		this.context = context;
		handler = new Handler();
	}
	
	public BaseAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ua = "Android";
		setOrientation(LinearLayout.VERTICAL);
		layout = new FrameLayout(context);
		this.addView(layout, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
		ua = Http.getUA(context);
        this.context = context;
        handler = new Handler();
    }

	/**
	 * Created lazily by setWebView and destroyed by stop; while it is non-null, start does
	 * nothing.
	 */
	private WebView wv = null;
	private AdListener listener;
	public void setListener(AdListener listner) {
		this.listener = listner;
	}
	
	/**
	 * Read each time load schedules the next round, so a change takes effect after the round
	 * already scheduled.
	 */
	private long interval = DEFAULT_INTERVAL;
	public long getInterval() {
		return interval;
	}

	/**
	 * 0 disables reloads, values above 30 are kept, and everything else, negatives included,
	 * becomes 30; for example 45 stays 45 while 30 and 5 both give 30.
	 */
	public void setInterval(final long sec){
		if (NO_INTERVAL == sec) {
			this.interval = NO_INTERVAL;
		} else if(MIN_INTERVAL < sec){
			this.interval = sec;
		} else if(MIN_INTERVAL < sec){
			this.interval = sec;
		} else {
			this.interval = MIN_INTERVAL;
		}
		Log.i("BaseAdView interval:" + this.interval);
	}
	
	/**
	 * Any state other than VISIBLE (INVISIBLE or GONE) stops loading and drops the screen
	 * receiver.
	 */
	@Override
	protected void onWindowVisibilityChanged(int v) {
		super.onWindowVisibilityChanged(v);
		if (v == View.VISIBLE) {
			registerReceiver();
			start();
		} else {
			unregisterReceiver();
			stop();
		}
	}

	private BroadcastReceiver receiver;
	/**
	 * An earlier receiver is unregistered first, so repeated visible transitions never leave two
	 * registered.
	 */
	private void registerReceiver() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
		receiver = null;
		receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					stop();
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					KeyguardManager keyguardmanager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
					// When the screen turns on behind a lock screen, loading waits for
					// ACTION_USER_PRESENT after unlock.
					if(null != keyguardmanager &&
						false == keyguardmanager.inKeyguardRestrictedInputMode()) {
						start();
					}
				} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
					start();
				}
			}
		};
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_SCREEN_OFF);
		f.addAction(Intent.ACTION_SCREEN_ON);
		f.addAction(Intent.ACTION_USER_PRESENT);
		context.registerReceiver(receiver, f);
	}
	
	/**
	 * Does nothing when no receiver is registered, so it can follow stop or detach in any order.
	 */
	private void unregisterReceiver() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
		receiver = null;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		stop();
		unregisterReceiver();
		super.onDetachedFromWindow();
	}

	/**
	 * Single-thread scheduler for reloads; non-null marks a running cycle, and load returns early
	 * when it is null.
	 */
	private ScheduledExecutorService service;
	/**
	 * Visibility changes and broadcasts may call this repeatedly; the guard keeps a second cycle
	 * from starting while one is running or an ad is showing.
	 */
	protected void start() {
		if (service != null || wv != null) {
			return;
		}
		Log.i("BaseAdView start");
		service = Executors.newScheduledThreadPool(1);
		load();
	}
	
	private void load() {
		if (service == null) {
			return;
		}
		Log.d("BaseAdView load");
		GooglePlayId.getGooglePlayId(context, new GooglePlayId.GooglePlayIdListenner(){
			public void returnGooglePlayId(final String gid){
				// Resetting to NONE lets setAdStatus accept exactly one outcome for this round.
				adStatus = NONE;
				final String url = getUrl(gid);
				Log.d("BaseAdView url " + url);
				// The outer thread keeps the blocking HTTP call off the handler thread.
				new Thread(new Runnable(){
					public void run(){
						// Watchdog: if neither success nor failure has been recorded after TIMEOUT
						// seconds, it records FAILED.
						new Thread(new Runnable(){
							public void run(){
								try {
									Thread.sleep(TIMEOUT * 1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								Log.d("BaseAdView TIMEOUT CHECK");
								if(adStatus == NONE){
									Log.w("BaseAdView TIMEOUT");
									setAdStatus(FAILED);
								}
							}
						}).start();
						final String res = Http.getHttp(url, TIMEOUT, ua);
						handler.post(new Runnable(){
							public void run(){
								// makeHTML returns null only for a null response, so the length
								// check is what rejects an empty reply.
								String html = makeHTML(res);
								if (res != null && 0 < res.length() && html != null) {
									// setAdStatus ignores the call if the watchdog already
									// recorded FAILED, and the check below detects that.
									setAdStatus(RECEIVED);
									// a reply after the timeout already told failed is not shown
									if (adStatus == RECEIVED) {
										setWebView(html);
									}
								}else{
									setAdStatus(FAILED);
								}
							}
						});
					}
				}).start();
			}
		});
		// The next load is scheduled when this one starts, not when the ad arrives; with interval
		// 60, the next request goes out 60 s after this call.
		if (0 < interval) {
			// shutdownNow in stop drops this pending task, and load's null check covers a task
			// that was already posted.
			service.schedule(new Runnable() {
				public void run() {
					Log.d("BaseAdView interval");
					handler.post(new Runnable() {
						public void run() {
							load();
				}});
			}}, interval, TimeUnit.SECONDS);
		}
	}

	private static int RECEIVED = 1;
	private static int FAILED = -1;
	private static int NONE = 0;
	/**
	 * Volatile because the watchdog, the HTTP thread's posted result and the reload path all read
	 * or write it from different threads.
	 */
	private volatile int adStatus = NONE;
	/**
	 * Synchronized so that the watchdog and the response cannot both win a round; the first value
	 * other than NONE is kept until the next load resets it.
	 */
	public synchronized void setAdStatus(int jsStatus){
		Log.d("BaseAdView setAdStatus " + jsStatus);
		// A nonzero value other than RECEIVED or FAILED is still stored without a callback and
		// blocks later updates in the same round.
		if(adStatus != NONE){
			return;
		}
		adStatus = jsStatus;
		if(adStatus == RECEIVED){
			Log.d("BaseAdView Loaded Ad");
			handler.post(new Runnable(){
				public void run(){
					if(listener != null){
						listener.onReceived(BaseAdView.this);
					}
				}
			});
		}else if(adStatus == FAILED){
			Log.d("BaseAdView No fill");
			handler.post(new Runnable(){
				public void run(){
					if(listener != null){
						listener.onFailed(BaseAdView.this);
					}
				}
			});
		}
	}

	/**
	 * Runs on the handler thread; the WebView is built once and reused, so later rounds only
	 * replace its content.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebView(final String html){
		handler.post(new Runnable(){
			public void run(){
				if(wv == null){
					wv = new WebView(context);
					// Switch the WebView to a software layer through reflection
					try {
						// Both lookups happen at run time, and any failure is ignored, which
						// leaves the WebView on its default layer type.
						Object software = View.class.getField("LAYER_TYPE_SOFTWARE").get(null);
						Method me = WebView.class.getMethod("setLayerType",
								int.class, Paint.class);
						me.invoke(wv, software, null);
					} catch (Exception e) {
					}
					wv.getSettings().setJavaScriptEnabled(true);
					wv.getSettings().setSupportMultipleWindows(true);
					wv.setLayoutParams(new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
					wv.setHorizontalScrollBarEnabled(false);
					wv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
					wv.getSettings().setSupportZoom(true);
					wv.setWebViewClient(mWebViewClient);
					wv.setWebChromeClient(mWebChromeClient);
					wv.getSettings().setAppCacheEnabled(true);
					wv.getSettings().setAppCacheMaxSize(1024 * 1024);

					// Index 0 places the ad beneath any other children of the frame.
					layout.addView(wv, 0);
				}
				// Relative links in the ad markup resolve against this fixed base URL.
				wv.loadDataWithBaseURL("http://adp.ad-stir.com/",
							html, "text/html", "UTF8", "");
			}
		});
	}
	
	/**
	 * Shutting down and clearing the service stops pending reloads, and destroying and clearing
	 * the WebView lets a later start begin a fresh cycle.
	 */
	protected void stop() {
		Log.i("BaseAdView stop");
		if(service != null && !service.isShutdown()){
			service.shutdownNow();
		}
		if(service != null){
			service = null;
		}
		// The clients are detached before destroy so that the discarded WebView delivers no more
		// callbacks.
		if (wv != null) {
			layout.removeView(wv);
			wv.stopLoading();
			wv.setWebChromeClient(null);
			wv.setWebViewClient(null);
			wv.destroy();
			wv = null;
		}
	}
	
	/**
	 * Its result becomes shouldOverrideUrlLoading's result, so returning true keeps the WebView
	 * from loading the URL itself.
	 */
	protected abstract boolean sendIntent(String url, String action);
	
	/**
	 * When the ad opens a new window, a temporary WebView receives that navigation, and its client
	 * passes the URL to sendIntent; the view is then removed and destroyed.
	 */
	private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                boolean isUserGesture, Message resultMsg) {
            Log.d("BaseAdView IFRAME Click");
            try {
                // Without a WebViewTransport nothing can receive the new window, so returning
                // false declines it.
                if (resultMsg.obj == null || !(resultMsg.obj instanceof WebView.WebViewTransport)) {
                    return false;
                }
                final WebView iframeView = new WebView(context);
                iframeView.setWebViewClient(mWebViewClient);
                iframeView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // Added to this LinearLayout below the frame, not to the frame itself.
                addView(iframeView);

                WebView.WebViewTransport t = (WebView.WebViewTransport) resultMsg.obj;
                t.setWebView(iframeView);
                resultMsg.sendToTarget();
                
                // Cleanup is posted to run later on the handler thread, after the transport
                // message has been sent to its target.
                handler.post(new Runnable(){
                    public void run(){
                        try{
                            removeView(iframeView);
                            iframeView.stopLoading();
                            iframeView.setWebChromeClient(null);
                            iframeView.setWebViewClient(null);
                            iframeView.destroy();
                        } catch (Throwable e) {
                            Log.e(e);
                        }
                    }
                });
                return true;
            } catch (Throwable e) {
                Log.e(e);
            }
            return false;
        }
    };

    /**
     * Every navigation in the ad page or its popup windows is handed to sendIntent as ACTION_VIEW.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return sendIntent(url, Intent.ACTION_VIEW);
		}
	};

	/**
	 * Read by makeHTML, so a change applies only to pages built afterwards.
	 */
	private boolean center = false;
	public boolean isCenter() {
		return center;
	}
	public void setCenter(boolean center) {
		this.center = center;
	}

	/**
	 * Stored for subclasses; nothing in this class reads it.
	 */
	protected Location location;
	public void setLocation(Location location) {
		this.location = location;
	}
	
	/**
	 * Wraps the reply in a page with zero margins whose direct children sit bottom-aligned inside
	 * one div; null gives null, and an empty reply gives a page with an empty div.
	 */
	protected String makeHTML(String response){
		if(response == null){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>\n");
		sb.append("<html>\n");
		sb.append("<head>\n");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
		sb.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=0\" />\n");
		sb.append("<title></title>\n");
		sb.append("<style>\n");
		sb.append("html{margin:0;padding:0;}\n");
		sb.append("body{margin:0;padding:0;}\n");
		sb.append("body > div > * {vertical-align:bottom;} \n");
		// Centers the div's content while keeping text inside each child left-aligned.
		if (isCenter()) {
			sb.append("body > div {text-align:center;} \n");
			sb.append("body > div > * {text-align:left;} \n");
		}
		sb.append("</style>\n");
		sb.append("</head>\n");
		sb.append("<body>");
		sb.append("<div>");
		sb.append(response);
		sb.append("</div>");
		// One second after page load, adds a 3×3 px black div at 5% opacity in the top-left corner
		// and removes it one second later.
		sb.append("<script>window.addEventListener(\"load\",function(){window.setTimeout(function(){var ele=document.createElement(\"div\");ele.style.position=\"absolute\";ele.style.top=\"0px\";ele.style.left=\"0px\";ele.style.height=\"3px\";ele.style.width=\"3px\";ele.style.background=\"black\";ele.style.opacity=\"0.05\";document.body.appendChild(ele);window.setTimeout(function(){document.body.removeChild(ele);},1000);},1000);});</script>");
		sb.append("</body>\n");
		sb.append("</html>");
		return sb.toString();
	}	
}
