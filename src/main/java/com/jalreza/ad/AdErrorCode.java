/*
 * Lists the error kinds an ad view can report; its only value is Timeout.
 */
package com.jalreza.ad;

public enum AdErrorCode {
	Timeout;
}
