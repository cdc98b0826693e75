package com.jalreza.nativead;

/**
 * Result callbacks for AdstirNativeAd, invoked on its worker thread.
 */
public interface AdstirNativeAdListener {
	/**
	 * 広告取得成功時のメソッド
	 * **/
	void onReceive(AdstirNativeAdResponse adResponse);
	
	/**
	 * 広告取得失敗時のメソッド
	 * **/
	void onFailed();
}
