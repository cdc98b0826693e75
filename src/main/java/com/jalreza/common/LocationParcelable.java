/*
 * Wraps a Location so that it can be put in an Intent. Writing delegates to the Location's own
 * parcel form and reading rebuilds it through Location.CREATOR, so both sides use one layout.
 */
package com.jalreza.common;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a Location in an Intent.
 */
public class LocationParcelable implements Parcelable {
	public Location location;

	public LocationParcelable(Location location) {
		this.location = location;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// location must be non-null by the time the parcel is written.
		location.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<LocationParcelable> CREATOR = new Parcelable.Creator<LocationParcelable>() {
		public LocationParcelable createFromParcel(Parcel in) {
			return new LocationParcelable(Location.CREATOR.createFromParcel(in));
		}

		public LocationParcelable[] newArray(int size) {
			return new LocationParcelable[size];
		}
	};
}
