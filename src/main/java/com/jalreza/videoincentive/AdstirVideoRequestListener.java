/*
 * Callback receiving a parsed video ad, or notice that receiving failed.
 */
package com.jalreza.videoincentive;

interface AdstirVideoRequestListener {
	void onReceived(AdstirVideo vii);
	void onReceiveFailed();
}
