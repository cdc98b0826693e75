/*
 * Signals that the ad JSON lacks usable content, such as playable media.
 */
package com.jalreza.videoincentive;

class AdstirVideoParserException extends Exception {
	private static final long serialVersionUID = 3305272183853450777L;

	public AdstirVideoParserException() {
		super();
	}
}
