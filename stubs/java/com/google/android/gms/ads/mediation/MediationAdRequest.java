// Stand-in for Google Play services' MediationAdRequest (not served by any registry here): the
// request that the AdMob host hands to a custom event.
package com.google.android.gms.ads.mediation;

/**
 * Declares none of the Play services interface's methods, such as isTesting.
 */
public interface MediationAdRequest {
}
