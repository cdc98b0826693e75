// Stand-in for Google Play services' AdSize (not served by any registry here): the banner size
// that the AdMob host hands to a custom event.
package com.google.android.gms.ads;

public final class AdSize {
	private final int width;
	private final int height;

	/**
	 * Accepts any width and height, unlike Play services, whose constructor throws
	 * IllegalArgumentException on invalid negative values.
	 */
	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
