/*
 * Failure kinds passed to cache listeners and on to fetch listeners.
 */
package com.jalreza.videoincentive;

public enum AdstirVideoIncentivizedError {
  NO_FILL, NETWORK_ERROR, INTERNAL_ERROR, INVALID_FORMAT
}
