/*
 * Turns an ad server's JSON reply into a native ad object that holds the display fields and a Run
 * strategy for impression, click and destroy actions. getAdResponse picks the strategy. With an
 * "imp" list and a non-empty "cl", impressions fire HTTP requests and clicks open the click URL.
 * Otherwise, with the three ext_ fields, a WebView loads the ad HTML with an impression script,
 * and clicks run a click script inside it. The public click, impression and destroy methods
 * forward to that strategy, and images are fetched on background threads through getBytesByUrl,
 * which also reads data: URLs.
 */
package com.jalreza.nativead;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.jalreza.common.Base64;
import com.jalreza.common.Http;
import com.jalreza.common.Intent;
import com.jalreza.common.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdstirNativeAdResponse {
	
	/**
	 * Returns null when "crtv" is missing, when neither ad form's keys are present, or when JSON
	 * parsing fails. Optional fields that are absent keep their null or zero defaults. The URL
	 * form is checked first, so a creative carrying both key sets gets URL behaviour.
	 */
	static AdstirNativeAdResponse getAdResponse(final Context context, String jsonstring, String ua, String mediaId, final int spotNo){
		JSONObject json = null;
		try{
			JSONObject jsonall = new JSONObject(jsonstring);
			if(jsonall.has("crtv") == false) return null;
			json = jsonall.getJSONObject("crtv");
			
			AdstirNativeAdResponse response = new AdstirNativeAdResponse();
			
			if(json.has("icon")) response.icon = json.getString("icon");
			if(json.has("img")) response.image = json.getString("img");
			if(json.has("lp")) response.landingPageUrl = json.getString("lp");
			if(json.has("title")) response.title = json.getString("title");
			if(json.has("desc")) response.description = json.getString("desc");
			if(json.has("cta")) response.cta = json.getString("cta");
			if(json.has("rate")) response.rating = json.getDouble("rate");

			//URLによるネイティブ広告
			if(json.has("imp") && json.has("cl") && json.getString("cl").length()>0){
				final Context activity = context;
				final String uaString = ua;
				final ArrayList<String> urllist = new ArrayList<String>();
				JSONArray impjson = json.getJSONArray("imp");
				for(int i=0; i<impjson.length(); i++){
					urllist.add(impjson.getString(i));
				}
				// Copying the impression URLs into a final array lets the anonymous Run use them
				// after this method returns.
				final String[] implist = urllist.toArray(new String[0]);

				final String cl = json.getString("cl");
				response.listener = new Run() {
					@Override
					public void imp() {
						for(String url : implist){
							// Empty entries in the imp list are skipped rather than requested.
							if("".equals(url)==false){
								// URLs are requested in list order on whatever thread calls
								// impression(), each with a 60-second timeout and the caller's
								// user agent.
								Http.getHttp(url, IMPTIMEOUT, uaString);
							}
						}
					}
					@Override
					public void click() {
						// Media id and spot number are passed along with the click URL.
						Intent.send(activity.getApplicationContext(), android.content.Intent.ACTION_VIEW, cl, "text/html", mediaId, spotNo);
					}
					@Override
					public void destroy() {}
				};
				
				return response;
			}
			
			//HTMLによるネイティブ広告
			if(json.has("ext_h") && json.has("ext_cl_js") && json.has("ext_imp_js")){
				final Context activity = context;
				final String html = json.getString("ext_h");
				final String cljs = json.getString("ext_cl_js");
				final String impjs = json.getString("ext_imp_js");
				response.listener = new Run() {
					// Created by imp and shared with click and destroy, so click does nothing
					// until an imp task has run on the main thread.
					WebView wv = null;
					@Override
					public void imp() {

						// WebView work is posted to the context's main looper. A repeated
						// impression destroys the previous view and loads a fresh page, running
						// the impression script again.
						new Handler(activity.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if(wv != null) wv.destroy();
								wv = new WebView(activity);
								wv.setWebViewClient(new WebViewClient(){
									@Override
									public boolean shouldOverrideUrlLoading(WebView iframeView, String url) {
										try{
											Log.d("WebViewClient->shouldOverrideUrlLoading");
											Intent.send(activity, android.content.Intent.ACTION_VIEW, url, "text/html");
											return true;
										}catch(Throwable e){
											Log.e(e);
											return false;
										}
									}
								});
								// Requests to open a new window are answered with a throwaway
								// zero-size WebView. Its first navigation is caught, the view is
								// torn down, and the URL is sent out as an intent.
								wv.setWebChromeClient(new WebChromeClient(){
									@Override
					        		public boolean onCreateWindow(WebView webview, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
										Log.d("onCreateWindow");
					        			try{
							            	// Without a WebViewTransport in the message there is
							            	// no way to hand back a new view, so the request is
							            	// declined.
							            	if(resultMsg.obj == null || resultMsg.obj instanceof WebView.WebViewTransport == false)
							        			return false;
							            	final WebView iframeView = new WebView(activity);
							            	iframeView.setWebViewClient(new WebViewClient(){
												@Override
												public boolean shouldOverrideUrlLoading(WebView iframeView, String url) {
													try{
														Log.d("onCreateWindow->shouldOverrideUrlLoading");
														iframeView.stopLoading();
														iframeView.setWebChromeClient(null);
														iframeView.setWebViewClient(null);
														iframeView.destroy();
														Intent.send(activity, android.content.Intent.ACTION_VIEW, url, "text/html");
														return true;
													}catch(Throwable e){
														Log.e(e);
														return false;
													}
												}
											});
							            	iframeView.setLayoutParams(new AbsoluteLayout.LayoutParams(0,0,0,0));
							            	WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
							            	transport.setWebView(iframeView);
							            	// Delivering the transport makes the WebView load the
							            	// new window into iframeView.
							            	resultMsg.sendToTarget();
							            	return true;
					        			}catch(Throwable e){
					        				Log.e(e);
					        			}
					        			return false;
									}
								});
								// JavaScript and multiple-window support are required for the
								// scripts to run and for onCreateWindow to be called.
								wv.getSettings().setJavaScriptEnabled(true);
								wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
								wv.getSettings().setSupportMultipleWindows(true);
								// The ad HTML and the impression script are wrapped in one page
								// with about:blank as its base, so the script runs once per load.
								wv.loadDataWithBaseURL("about:blank", "<html><head></head><body>" + html + "<script>" + impjs + "</script></body></html>", "text/html", "UTF-8", null);
							}
						});
					}
					@Override
					public void click() {
						new Handler(activity.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// The click script is run as a javascript: URL in the already
								// loaded page, and the try/catch swallows script errors.
								if(wv != null) wv.loadUrl("javascript:try{" + cljs + "}catch(e){}");
							}
						});
						
					}
					@Override
					public void destroy() {
						// Runs on the caller's thread, unlike imp and click, which post to the
						// main looper.
						if(wv != null) wv.destroy();
						wv=null;
					}
				};

				return response;
			}
			
		}catch(JSONException e){
			Log.e(e);
		}
		
		return null;
	}
	
	
	/**
	 * Both values are seconds; getBytesByUrl multiplies by 1000 for URLConnection's millisecond
	 * timeouts.
	 */
	private static final int IMAGETIMEOUT = 60;
	private static final int IMPTIMEOUT = 60;
	
	private String icon = null;
	private String image = null;
	private String cta = null;
	private String landingPageUrl = null;
	private String title = null;
	private String description = null;
	private double rating = 0;

	private Run listener = null;
	/**
	 * Each ad form gets its own implementation, built in getAdResponse.
	 */
	interface Run {
		void imp();
		void click();
		void destroy();
	}

	/**
	 * Instances come only from getAdResponse.
	 */
	private AdstirNativeAdResponse(){}

	public String getIcon(){ return icon; }
	public void bindIconToImageView(final Activity activity, final ImageView img){
		bindUrlToImageView(activity, img,  getIcon());
	}
	public String getImage(){ return image; }
	public void bindImageToImageView(final Activity activity, final ImageView img){
		bindUrlToImageView(activity, img,  getImage());
	}
	public String getCta(){ return cta; }
	public String getLandingPageUrl(){ return landingPageUrl; }
	public String getTitle(){ return title; }
	public String getDescription(){ return description; }
	public double getRating(){ return rating; }

	public void click(){ if (listener!=null) listener.click(); }
	public void impression(){ if(listener != null) listener.imp(); }
	public void destroy(){ if(listener != null) listener.destroy(); }
	
	/**
	 * Download and decode run on a new thread, and only setImageBitmap is posted to the UI thread.
	 * A null download makes the length access throw, which is logged and leaves the view
	 * unchanged. Bytes that BitmapFactory cannot decode give a null bitmap.
	 */
	public static void bindUrlToImageView(final Activity activity, final ImageView img, final String url){
		java.lang.Thread t = new java.lang.Thread(new java.lang.Runnable() {
			@Override
			public void run() {
				try{
					final byte[] byteArray = getBytesByUrl(url);
					final Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length); 
					activity.runOnUiThread(new Runnable(){
						public void run() {
							try{
								img.setImageBitmap(bitmap);
							}catch(Exception e){}
						}
					});
				}catch(Exception e){
					Log.e(e);
				}
			}
		});
		t.start();
	}
	
	public static interface AdstirLoadIconListener{
		void onLoad(byte[] iconbytes);
		void onFailed();
	}
	
	public static interface AdstirLoadImageListener{
		void onLoad(byte[] imagebytes);
		void onFailed();
	}
	
	/**
	 * Returns the whole body as bytes, or null on any exception. A data: scheme is decoded locally
	 * instead of being opened as a connection. Both streams are closed in finally whatever the
	 * outcome.
	 */
	public static byte[] getBytesByUrl(String url){
		InputStream is = null;
		ByteArrayOutputStream out = null;
		
		try{
			URI uri = new URI(url);
	    	if (uri.getScheme() != null && uri.getScheme().equals("data")){
	    		is = DataURLConnection.getInputStream(url);
	    	}else{
	    		URLConnection con = new URL(url).openConnection();
	            con.setConnectTimeout(IMAGETIMEOUT*1000);
	            con.setReadTimeout(IMAGETIMEOUT*1000);
	            is = con.getInputStream();
	    	}
            
            out = new ByteArrayOutputStream();
            byte[] line = new byte[1024];
            int size=0;
            while(true){
                // read returns -1 at end of stream; a result of 0 also ends the loop.
                size = is.read(line);
                if(size<=0) break;
                out.write(line, 0, size);
            }
            return out.toByteArray();
		}catch(IOException e){
			Log.e(e);
		}catch(URISyntaxException e) {
	        Log.e(e);
	    }catch (Exception e) {
			Log.e(e);
		}finally{
			try{
				if(is != null){
	            	is.close();
	        	}
	        	if(out != null){
	            	out.close();
	        	}
			}catch(Exception e){}
        }
		return null;
	}
	

	private AdstirLoadIconListener loadIconListener = null;
	public void setOnLoadIconListener(AdstirLoadIconListener listener){
		loadIconListener = listener;
	}
	/**
	 * With no listener set, nothing is fetched. onLoad and onFailed are called on the worker
	 * thread, not the UI thread.
	 */
	public void getIconAsBytes(){
		if(loadIconListener == null) return;
		Thread loadThread = new java.lang.Thread(new java.lang.Runnable() {
			@Override
			public void run() {
				byte[] bytes = getBytesByUrl(getIcon());
				if(bytes != null){
					loadIconListener.onLoad(bytes);
				}else{
					loadIconListener.onFailed();
				}
			}
		});
		loadThread.start();
	}
	private AdstirLoadImageListener loadImageListener = null;
	public void setOnLoadImageListener(AdstirLoadImageListener listener){
		loadImageListener = listener;
	}
	/**
	 * Same flow as getIconAsBytes, but for the image URL and its own listener.
	 */
	public void getImageAsBytes(){
		if(loadImageListener == null) return;
		Thread loadThread = new java.lang.Thread(new java.lang.Runnable() {
			@Override
			public void run() {
				byte[] bytes = getBytesByUrl(getImage());
				if(bytes != null){
					loadImageListener.onLoad(bytes);
				}else{
					loadImageListener.onFailed();
				}
			}
		});
		loadThread.start();
	}
	

	private static class DataURLConnection{

		/**
		 * Parses data:[mediatype][;charset=..][;base64],data and returns null for other schemes or
		 * on any exception, for example when there is no comma and substring(0, -1) throws. For
		 * "data:text/plain;charset=UTF-8,a%20b", params are ["text/plain", "charset=UTF-8"], data
		 * is "a%20b", and the stream holds "a b".
		 */
		public static InputStream getInputStream(String url) throws IOException{

	    	try {
				URI uri = new URI(url);
		    	if (uri.getScheme() != null && uri.getScheme().equals("data")){
		    		//data:[<mediatype>][;base64],<data>
		    		String all = uri.getRawSchemeSpecificPart();
		    		int start = all.indexOf(",");
		    		String paramstr = all.substring(0, start);
		    		String data = all.substring(start+1);
		    		String[] params = paramstr.split(";");
		    		String mime = params[0];
		    		String charset = null;
		    		boolean base64 = false;
		    		for(String param : params){
						if(param.startsWith("charset=")){
							charset = param.substring("charset=".length());
						}
						// Any parameter beginning with "base64" switches to Base64 decoding of the
						// data part.
						if(param.startsWith("base64")){
							base64 = true;
						}
		    		}
		    		if(base64 == true){
		    			byte[] myByteArray = Base64.decode(data);
		    			return new ByteArrayInputStream(myByteArray);
		    		}else{
		    			// Without a charset parameter, percent-decoding and re-encoding both use
		    			// UTF-8.
		    			String cs = charset != null ? charset : "UTF-8";
		    			// A literal "+" is escaped to %2B first so URLDecoder does not turn it
		    			// into a space: "a+b" becomes "a%2Bb", which decodes back to "a+b".
		    			return new ByteArrayInputStream(URLDecoder.decode(data.replace("+", "%2B"), cs).getBytes(cs));
		    		}
		    	}else{
		    		return null;
		    	}
			} catch (URISyntaxException e) {
				Log.e(e);
			} catch (Exception e) {
				Log.e(e);
			}
			return null;
		}
	}
	
	
}
