/*
 * Hosts an ad page in a WebView and bridges it to native code in both directions. The page sends
 * commands through alert messages carrying a scheme prefix and JSON with "function" and
 * "parameters". The chrome client parses them on the UI thread and dispatches them to private
 * handlers that resize the view, open modal dialogs, launch intents or start a mediation adapter.
 * Native-to-page calls go through queueJS into a queue that injectJS drains only after the page
 * has sent init and finished loading. loadUrl and loadHtml reset this state, so each page load
 * starts with a fresh queue and with mraid off.
 */
package com.jalreza.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.jalreza.common.Dip;
import com.jalreza.common.Log;
import com.jalreza.webview.mediationadapter.AdapterBase;
import com.jalreza.webview.mediationadapter.AdapterFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class MraidWebView extends WebView{
	
	/**
	 * Host callbacks: openOther after an intent is sent or an adapter ad is clicked, openModal
	 * after a dialog opens, returnApp when modal state closes through resize or closeWebView,
	 * mraidInit after the page's init, and reload with the page-supplied parameter.
	 */
	public interface Listener{
		public void openOther();
		public void openModal();
		public void returnApp();
		public void mraidInit();
		public void reload(String reloadParam);
	}
	/**
	 * Set by the host after construction; every call site checks for null, so leaving it unset
	 * drops the callbacks.
	 */
	public Listener listener = null;
	/**
	 * The static TEST flag picks the URL; the same URL serves intercepted mraid.js requests and
	 * the script tag in the awakeNative wrapper.
	 */
	public static String gerMraidJS(){
		if (TEST){
			return "https://test.ad-stir.com/tmp/mraidjs_android.php2";
		}else{
			return "https://js.ad-stir.com/js/mraid_android.js";
		}
	}
	public static final boolean mraidOn(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			return true;
		}else{
			return false;
		}
	}
	public enum Type{interstitial, inline1, inline2}
	private final Activity activity;
	private final AdstirMraidView adstir;
	private final String readyString;
	/**
	 * Command names sent to the page in the ready call; they match the names dispatched in
	 * onJsAlert.
	 */
	public static final String[] SUPPORT_DEFAULT = {
		"init", "useMraid", "resize", "openModalThisWebView", "openModalNewWebView", "openBrowser", "openVideo", "closeWebView", "reload", "awakeNative"
	};
	/**
	 * Built by buildSupport before readyString so the ready call can list it; inlineVideo is
	 * appended only when hardware layers are on.
	 */
	public ArrayList<String> SUPPORT = null;
	
	private final int defaultW;
	private final int defaultH;
	/**
	 * Static and mutable, so it switches the script URL for every instance at the next gerMraidJS
	 * call.
	 */
	public static boolean TEST = false;
    public static final int SDK_VER = 20604;
    public static final String SDK_VER_STRING = "2.6.4";
    
    public static String getSDKVersion(){
        return SDK_VER_STRING;
    }
    
	private int dipPx(int dip){
		return Dip.dipToPx(activity, dip);
	}
	private int pxDip(int px){
		return Dip.pxToDip(activity, px);
	}
	/**
	 * Takes sizes in dips and sets new FrameLayout params in pixels.
	 */
	private void size(int w, int h){
		this.setLayoutParams( new FrameLayout.LayoutParams(dipPx(w), dipPx(h)) );
	}
	
	/**
	 * Always throws, so instances come only from the public constructor.
	 */
	private MraidWebView(Context p) throws Exception{
		super(p);
		throw new Exception();
		// unavailable
	}
	
	/**
	 * Order matters: the layer type is set before buildSupport because isVideoSupport reads
	 * getLayerType, and SUPPORT must exist before readyString lists it.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public MraidWebView(Activity p, AdstirMraidView adstir, Type type, int w, int h, boolean customCloseButton){
		super(p);
		activity = p;
		this.adstir = adstir;
		this.defaultH = h;
		this.defaultW = w;
		this.size(w, h);
		// Seeds the visibility state that onLayout compares against and init reports.
		this.shown = this.isShown();
		
		// Below API 11 no layer type is set, and isVideoSupport is true only in the hardware
		// branch, so inlineVideo is offered only from API 17.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
			// APIレベル11〜16ではソフトウェアレイヤーを使う.
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			// APIレベル17以上 動画再生のためにハードウェアアクセラレータが必要.
			setLayerType(LAYER_TYPE_HARDWARE, null);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		
		this.buildSupport();
		
		// Builds a script call with unquoted keys, e.g. an interstitial of 320x480 without a
		// custom close button gives
		// ready({sdk:"20604",type:"interstitial",customCloseButton:false,defaultWidth:320,defaultHeight:480,...}).
		String json = "ready({";
		json += "sdk:\"" + SDK_VER + "\",";
		json += "type:\"" + type.toString() + "\",";
		json += "customCloseButton:" + (customCloseButton ? "true" : "false") + ",";
		json += "defaultWidth:" + w + ",";
		json += "defaultHeight:" + h + ",";
		// Display size in dips is taken once here; later changes reach the page only through the
		// configuration receiver.
		Display disp = activity.getWindowManager().getDefaultDisplay();
		json += "deviceWidth:" + pxDip(disp.getWidth()) + ",";
		json += "deviceHeight:" + pxDip(disp.getHeight()) + ",";
		// Anonymous JSONArray filled in its initializer; toString yields a quoted array such as
		// ["init","useMraid",...].
		json += "supportFunctions:" + new JSONArray(){{for (String func : SUPPORT) put(func);}}.toString();
		json += "})";
		readyString = json;
		
		this.getSettings().setJavaScriptEnabled(true);
		// Multiple windows plus automatic opening route window.open and target links through
		// onCreateWindow.
		this.getSettings().setSupportMultipleWindows(true);
		this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		this.setHorizontalScrollBarEnabled(false);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.getSettings().setSupportZoom(true);
		this.getSettings().setAppCacheEnabled(true);
		this.getSettings().setAppCacheMaxSize(1024 * 1024 * 1);
		// Only the API 11 client overrides shouldInterceptRequest, which serves mraid.js; below
		// that the page's request goes to the network unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			this.setWebViewClient( new WebViewClientAPI11(this) );
		}else{
			this.setWebViewClient( new WebViewClientAPI10(this) );
		}
		this.setWebChromeClient(mWebChromeClient);
	}
	
	private void buildSupport(){
		SUPPORT = new ArrayList<String>();
		for (String func : SUPPORT_DEFAULT) SUPPORT.add(func);
		if (isVideoSupport()) SUPPORT.add("inlineVideo");
	}
	
	/**
	 * Last visibility reported to the page; onLayout toggles it and init reads it.
	 */
	private boolean shown = false;
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// 表示非表示チェックする
		if (shown != isShown()){
			// Runs only when the values differ, so shown now equals isShown().
			shown = shown ? false : true; 
			if (shown){
				queueJS("setViewable(true)");
			}else{
				queueJS("setViewable(false)");
			}
		}
	}
	/**
	 * Before the first load the queue is null and the string is dropped; afterwards it waits until
	 * injectJS can send it.
	 */
	public void queueJS(final String js){
		if (sendJSList != null) sendJSList.add(js);
		injectJS();
	}
	/**
	 * Sends at most one queued string per UI-thread run and then reschedules itself, so the queue
	 * drains one call at a time until it is empty or loading or init blocks it; onPageFinished
	 * resumes it. For example setViewable(true) becomes a javascript: URL calling
	 * setViewable(true) on the page's connector object.
	 */
	public void injectJS(){
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (sendJSList == null) return; // キュー未生成
				if (!init/*JS未導入*/) return;
				if (loading/*ロード中*/) return;
				final String js = sendJSList.poll();
				if (js == null/*待ちなし*/) return;
				
				Log.d(js);
				loadJS("javascript:window.adstir_mraid_connector." + js + ";");

				injectJS();
			}
		});
	}
	
	/**
	 * Keeps the outer view's loading flag in step with page loads and routes navigations; the view
	 * is held explicitly because the class is static.
	 */
	private static class WebViewClientAPI10 extends WebViewClient{
		
		protected final MraidWebView wv;
		public WebViewClientAPI10(MraidWebView wv){
			this.wv = wv;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			wv.loading = true;
		}
		@Override
		public void onPageFinished(WebView view, final String url) {
			wv.loading = false;
			Log.d("onPageFinished");
			// Flushes strings queued while the page was loading.
			wv.injectJS();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url == null) return false;
			
			// tel: opens the dialer, mailto: and sms: use SENDTO, and other URLs open externally
			// until the page sends useMraid, after which they load in this view; any exception is
			// logged and the URL loads in place.
			try{
				if (url.startsWith("tel:")){
					// tel~
					wv.sendIntent(android.content.Intent.ACTION_DIAL, url, null);
					return true;
				}else if (url.startsWith("mailto:") || url.startsWith("sms:")){
					// mailto~ sms~
					wv.sendIntent(android.content.Intent.ACTION_SENDTO, url, null);
					return true;
				}else{
					if (!wv.mraid){
						// mraidを使わない場合は外部ブラウザで開く
						wv.openBrowser(url);
						return true;
					}else{
						// mraidを使う場合はWebView内で読み込む
						return false;
					}	
				}
			}catch(Throwable e){
				Log.e(e);
				return false;
			}
		}
		
	}
	
	@TargetApi(11)
	private static class WebViewClientAPI11 extends WebViewClientAPI10{
		public WebViewClientAPI11(MraidWebView wv) {
			super(wv);
		}
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
			Log.d("shouldInterceptRequest"+url);
			if (url != null && url.endsWith("/mraid.js")){
				WebResourceResponse res = null;
				// Up to three attempts, stopping at the first stream; if all fail res stays null,
				// and returning null lets the WebView load the original URL itself.
				for (int i = 0; i < 3 && res == null; i++){
					try {
						res = new WebResourceResponse( "text/javasctipt", "utf-8", new URL(gerMraidJS()).openConnection().getInputStream() );
					} catch (MalformedURLException e) {
						Log.e(e);
					} catch (IOException e) {
						Log.e(e);
					}
				}
				
				return res;
			}else{
				return super.shouldInterceptRequest(webView, url);
			}
		}
	}
	
	private final WebChromeClient mWebChromeClient = new WebChromeClient(){
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			Log.d(message + " -- From line " + lineNumber + " of " + sourceID);
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url_tmp, String message,
				JsResult result) {
			Log.d(message);
			// A message such as the prefix followed by
			// {"function":"resize","parameters":["320","250"]} runs resize(320,250); other
			// messages are only logged.
			final String mraidurl = message;

			if (mraidurl.startsWith("adstir://")) {
				// mraidのメッセージ判定
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// mraidのメッセージ処理
						final String mraidjson = mraidurl.substring(9);
						try {
							JSONObject json = new JSONObject(mraidjson);
							final String command = json.getString("function");
							final JSONArray parameters = json.getJSONArray("parameters");

							if ("init".equals(command)){
								init();
							}else if ("useMraid".equals(command)){
								useMraid();
							}else if ("resize".equals(command)) {
								// Numbers arrive as strings; a non-numeric value throws
								// NumberFormatException, which the generic catch logs.
								int w = Integer.parseInt(parameters.getString(0));
								int h = Integer.parseInt(parameters.getString(1));
								resize(w, h);
							} else if ("openModalThisWebView".equals(command)) {
								int w = Integer.parseInt(parameters.getString(0));
								int h = Integer.parseInt(parameters.getString(1));
								openModalThisWebView(w, h);
							} else if ("openModalNewWebView".equals(command)){
								int w = Integer.parseInt(parameters.getString(0));
								int h = Integer.parseInt(parameters.getString(1));
								// The third parameter is the custom-close flag, true only for the
								// string "1"; the fourth is the URL to load.
								boolean b = "1".equals(parameters.getString(2));
								openModalNewWebView(w, h, b, parameters.getString(3));
							} else if ("openBrowser".equals(command)){
								openBrowser(parameters.getString(0));
							} else if ("openVideo".equals(command)){
								openVideo(parameters.getString(0));
							} else if ("closeWebView".equals(command)){
								closeWebView();
							} else if ("reload".equals(command)){
								reload(parameters.getString(0));
							} else if ("awakeNative".equals(command)){
								awakeNative(parameters);
							}
						} catch (JSONException e) {
							Log.e(e);
						} catch (Exception e) {
							Log.e(e);
						}
					}
				});
			}

			// Cancelling and returning true marks the alert handled, so no alert box shows for any
			// message.
			result.cancel();
			return true;
		}
		@Override
		public boolean onCreateWindow(WebView proxy, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			Log.d( "onCreateWindow" );
			try{
				// Only a WebViewTransport can carry the new view back; otherwise returning false
				// declines the window.
				if (resultMsg.obj == null || !( resultMsg.obj instanceof WebViewTransport )) return false;
				final WebView iframeView = new WebView(activity);
				iframeView.setWebViewClient(new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						try{
							Log.d( "onCreateWindow->" + "shouldOverrideUrlLoading" );
							iframeView.stopLoading();
							iframeView.setWebChromeClient(null);
							iframeView.setWebViewClient(null);
							removeView(iframeView);
							iframeView.destroy();
							openBrowser(url);
							return true;
						}catch (Throwable e) {
							Log.e(e);
							return false;
						}
					}
				});
				iframeView.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
				WebViewTransport transport = (WebViewTransport) resultMsg.obj;
				transport.setWebView(iframeView);
				// Sending the message hands the new view to the WebView, which then loads the
				// popup's URL into it.
				resultMsg.sendToTarget();
				return true;
			}catch (Throwable e) {
				Log.e(e);
				return false;
			}
		}
	};
	
	/**
	 * Reset to false on every load; decides whether links open externally or load in place.
	 */
	private boolean mraid = false;
	
	@Override
	public void loadUrl(String url){
		clearAdapter();
		setVisibility(View.VISIBLE);
		mraid = false;
		loading = true;
		init = false;
		sendJSList = new LinkedBlockingQueue<String>();
		super.loadUrl(url);
	}
	public void loadHtml(final String baseUrl, final String data){
		clearAdapter();
		setVisibility(View.VISIBLE);
		mraid = false;
		loading = true;
		init = false;
		sendJSList = new LinkedBlockingQueue<String>();
		super.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF8", "");
	}

	/**
	 * True from a load call until onPageFinished; injectJS waits while it is set.
	 */
	private boolean loading = false;
	private Queue<String> sendJSList = null;
	private boolean init = false;
	// 渡せるmraidのJS
	public void loadJS(String js){
		super.loadUrl(js);
	}
	
	/**
	 * Unblocks the queue and queues the ready call and current viewability; strings queued earlier
	 * stay ahead of them.
	 */
	private void init(){
		init = true;
		queueJS(readyString);
		if (shown){
			queueJS("setViewable(true)");
		}else{
			queueJS("setViewable(false)");
		}
		
		if (listener != null) listener.mraidInit();
	}
	private void useMraid(){
		mraid = true;
	}
	
	private AdapterBase adapter;
	
	/**
	 * Removes the adapter's view from the container when there is one, destroys the adapter and
	 * forgets it; does nothing when none is held.
	 */
	private void clearAdapter(){
		if (adapter != null){
			if (adstir != null) adstir.removeView(adapter.getAdView());
			adapter.destoryImple();
			adapter = null;
		}
	}
	
	
	
	
	/**
	 * Fullscreen dialog that moves the web view into a centered wrap-content frame, locks the
	 * activity's orientation while open and restores it on stop; back runs the callback after the
	 * default handling.
	 */
	private static class MraidDialog extends Dialog{
		private final MraidWebView wv;
		private final FrameLayout layout1;
		private final FrameLayout layout2;
		private final Runnable backPressed;
		private final Activity activity;
		public MraidDialog(Activity owner, MraidWebView wv, Runnable backPressed) {
			super(owner, android.R.style.Theme_NoTitleBar_Fullscreen);
			layout1 = new FrameLayout(owner);
			this.wv = wv;
			this.backPressed = backPressed;
			this.activity = owner;
			setContentView(layout1);
			layout2 = new FrameLayout(owner);
			layout2.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			layout1.addView(layout2);
			// A view can have only one parent, so it is detached before being added.
			ViewParent parent = this.wv.getParent();
			if (parent != null && parent instanceof ViewGroup){
				((ViewGroup)parent).removeView(this.wv);
			}
			layout2.addView(this.wv);
			
			setOwnerActivity(activity);
			// Locks orientation at construction; show calls onStart again, and the sentinel keeps
			// the first saved orientation.
			onStart();
		}
		@Override
		protected void onStart() {
			lockOrientation();
		}
		@Override
		protected void onStop() {
			unlockOrientation();
		}

		@Override
		public void onBackPressed() {
			super.onBackPressed();
			if (backPressed != null) backPressed.run();
		}

		
		/**
		 * -100 marks that nothing is saved; any other value is restored on unlock.
		 */
		private int orientation = -100;				
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		// 画面の方向を固定
		private void lockOrientation(){
			// orientationの現在の値を保存
			if( orientation == -100){
				orientation = activity.getRequestedOrientation();
			}
			
			// API 18 and later lock to the current orientation directly; older levels map rotation
			// and configuration to a fixed request.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
				activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LOCKED );
			}
			else{
				// ディスプレイの回転を取得
				int rotation 	   = activity.getWindowManager().getDefaultDisplay().getRotation();
				// 画面の方向を取得
				int currentOrientation = activity.getResources().getConfiguration().orientation;
				
				// For example a landscape configuration at ROTATION_180 requests reverse
				// landscape, and a portrait one at ROTATION_90 requests reverse portrait.
				if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
					if( rotation == Surface.ROTATION_0){
						activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
					}
					if( rotation == Surface.ROTATION_180) {
						activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
					}
				}
				if(currentOrientation == Configuration.ORIENTATION_PORTRAIT){
					if( rotation == Surface.ROTATION_90){
						activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
					}
					if( rotation == Surface.ROTATION_270) {
						activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
					}
					if( rotation == Surface.ROTATION_0){
						activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
					}
					if( rotation == Surface.ROTATION_180) {
						activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
					}
				}
				
				if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
					if( rotation == Surface.ROTATION_90){
						activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
					}
					if( rotation == Surface.ROTATION_270) {
						activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
					}
				}
			}	
		}
		
		// 画面固定を解除する
		private void unlockOrientation(){
			// Restores only a saved value, then clears the sentinel so the next lock saves afresh.
			if( orientation != -100){
				activity.setRequestedOrientation( orientation );
			}
			orientation = -100;
		};
		
	}

	/**
	 * Besides resizing, returns to inline state: moves this view back into the container, destroys
	 * any second modal view and dismisses an open dialog after returnApp.
	 */
	private void resize(int w, int h){
		size(w, h);
		if (adstir != null){
			ViewParent parent = this.getParent();
			if (parent != null && parent instanceof ViewGroup){
				((ViewGroup)parent).removeView(this);
			}
			// Removal first is required because addView throws for a child that already has a
			// parent.
			adstir.addView(this);
		}
		if (wv2 != null ){
			MraidWebView wv = wv2;
			ViewParent parent = wv.getParent();
			if (parent != null && parent instanceof ViewGroup){
				((ViewGroup)parent).removeView(wv);
			}
			wv2 = null;
			wv.destroy();
		}
		if (dialog != null){
			if (listener != null) listener.returnApp();
			// Dismissing runs onStop, which restores the activity's orientation.
			dialog.dismiss();
			dialog = null;
		}
	}
	
	private Dialog dialog;
	private BroadcastReceiver receiver;
	
	
	/**
	 * Expects parameters[0] as a reload parameter and parameters[1] as an object with class,
	 * params and fallback; replaces any adapter with one named by class, then shows the fallback
	 * in this view or fetches the adapter's ad into the container.
	 */
	private void awakeNative(JSONArray parameters) throws JSONException{
		// The single %s slot receives the fallback markup through String.format.
		String htmlWrapper = new StringBuilder()
		.append("<!DOCTYPE HTML><html lang=\"ja\"><head>")
		.append("<meta charset=\"UTF-8\">")
		.append("<meta name=\"viewport\" content=\"user-scalable=no, width=device-width, initial-scale=1.0\">")
		.append("<style type='text/css'>")
		.append("html, body{ margin:0;padding:0;}")
		.append("body{text-align: center;}")
		.append("</style>")
		.append("</head>")
		.append("<script type=\"text/javascript\" src=\"").append(gerMraidJS()).append("\"></script>")
		.append("%s")
		.append("</body>")
		.append("</html>")
		.toString();
		
		HashMap<String, String> params = new HashMap<String, String>();
		JSONObject params1 = parameters.getJSONObject(1);
		JSONObject params2 = params1.getJSONObject("params");
		for (Iterator<?> it = params2.keys(); it.hasNext();){
			final String key = (String)it.next();
			final String value = params2.getString(key);
			params.put(key, value);
		}
		clearAdapter();
		adapter = AdapterFactory.getAdapter("com.jalreza.webview.mediationadapter." + params1.getString("class"), params);

		// optString yields an empty string when index 0 is missing.
		final String reloadParam = parameters.optString(0);
			
		try{
			// a modal web view has no container for the adapter's view: it shows the fallback
			if (adapter == null || adstir == null){
				// getString throws when fallback is absent, which lands in the catch that asks the
				// host to reload.
				String fallback = params1.getString("fallback");
				loadHtml(null, String.format( htmlWrapper, fallback));
			}else{
				AdapterBase.AdapterListener listener = new AdapterBase.AdapterListener(){
					@Override
					public void onReceived() {
						// Hides this web view once an ad arrives, leaving the adapter's view
						// showing.
						setVisibility(View.GONE);
					}
					@Override
					public void onFailed() {
						clearAdapter();
						setVisibility(View.VISIBLE);
						if (reloadParam != null) reload(reloadParam);
					}
					@Override
					public void onClicked() {
						if (MraidWebView.this.listener != null) MraidWebView.this.listener.openOther();
					}
				};
				adapter.fetch(activity, listener);
				// The view is added right after fetch starts, before any result arrives.
				adstir.addView(adapter.getAdView());
			}
		}catch (Exception e) {
			if (reloadParam != null) reload(reloadParam);
			Log.e(e);
		}
	}
	
	public boolean isDialog(){
		if (dialog != null){
			return true;
		}else{
			return false;
		}
	}
	@SuppressLint("NewApi")
	public boolean isVideoSupport(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			if (this.getLayerType() == LAYER_TYPE_HARDWARE){
				return true;
			}
		}
		return false;
	}
			
	/**
	 * Moves this same view into a dialog at the new size; resize later moves it back and dismisses
	 * the dialog.
	 */
	private void openModalThisWebView(int w, int h){
		dialog = new MraidDialog(activity, this, dialogListener);
		size(w, h);
		dialog.show();
		if (listener != null) listener.openModal();
	}
	
	/**
	 * Unregisters any existing receiver first, so repeated visible events leave one registration.
	 */
	private void registerReceiver(){
		if (receiver != null){
			activity.unregisterReceiver(receiver);
		}
		receiver = null;
		receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context p1, Intent p2) {
				Log.d(p2.getAction());
				// Sends the new display size in dips so the page can relayout after rotation.
				if (p2.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED) ){
					Display disp = activity.getWindowManager().getDefaultDisplay();
					queueJS("setDeviceWidth(" + pxDip(disp.getWidth()) + ")");
					queueJS("setDeviceHeight(" + pxDip(disp.getHeight()) + ")");
				}
				
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction( Intent.ACTION_CONFIGURATION_CHANGED );
		activity.registerReceiver( receiver, filter );
	}
	private void unregisterReceiver(){
		if( receiver != null){
			activity.unregisterReceiver(receiver);
		}
		receiver = null;
	}
	/**
	 * Registers while the window is visible and unregisters otherwise, so size updates arrive only
	 * while shown.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE){
			registerReceiver();
		}else{
			unregisterReceiver();
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		unregisterReceiver();
		super.onDetachedFromWindow();
	}

	/**
	 * Creates a second view without a container, shows it in a dialog and loads the URL; the
	 * reference is kept so resize here can destroy it.
	 */
	private void openModalNewWebView(int w, int h, boolean customCloseButton, String url){
		wv2 = new MraidWebView(activity, null, Type.inline2, w, h, customCloseButton);
		dialog = new MraidDialog(activity, wv2, dialogListener);
		wv2.listener = wv2Listener;
		wv2.loadUrl(url);
		wv2.size(w, h);
		dialog.show();
		if (listener != null) listener.openModal();
	}
	private MraidWebView wv2;
	
	/**
	 * Forwards openOther and openModal to this view's host; reload and mraidInit from the second
	 * view are ignored.
	 */
	private final Listener wv2Listener = new Listener(){

		@Override
		public void openOther() {
			if (MraidWebView.this.listener != null) MraidWebView.this.listener.openOther();
		}

		@Override
		public void openModal() {
			if (MraidWebView.this.listener != null) MraidWebView.this.listener.openModal();
		}

		@Override
		public void returnApp() {
			MraidWebView.this.queueJS("returnInline1WV()");
		}
		
		@Override
		public void reload(String reloadparam) {}

		@Override
		public void mraidInit() {}
	};
	
	/**
	 * Runs on back press in either dialog type and tells this page to return to its inline state.
	 */
	private final Runnable dialogListener = new Runnable(){
		@Override
		public void run() {
			MraidWebView.this.queueJS("returnInline1WV()");
		}
	};
	
	private String mediaId;
	private int spotNo;
	public void setMediaId(String mediaId){
		this.mediaId = mediaId;
	}
	public void setSpotNo(int spotNo){
		this.spotNo = spotNo;
	}
	/**
	 * All external launches pass through here with mediaId and spotNo, and each reports openOther.
	 */
	private void sendIntent(String action, String data, String type/*可能ならtype/sub*/){
		com.jalreza.common.Intent.send(activity.getApplicationContext(), action, data, type, mediaId, spotNo);
		if (listener != null) listener.openOther();
	}
	private void openBrowser(String url){
		sendIntent(android.content.Intent.ACTION_VIEW, url, "text/html");
	}
	private void openVideo(String url){
		sendIntent(android.content.Intent.ACTION_VIEW, url, "video/mp4");
	}
	public void closeWebView(){
		stop();
		if (listener != null) listener.returnApp();
	}
	public void reload(String reloadparam){
		if (listener != null) listener.reload(reloadparam);
	}
	/**
	 * about:blank goes through the loadUrl override, so it also clears the adapter, flags and
	 * queue; resize then restores the default size and closes any modal state.
	 */
	public void stop(){
		stopLoading();
		loadUrl("about:blank");
		resize(defaultW, defaultH);
		stopLoading();
	}
}
