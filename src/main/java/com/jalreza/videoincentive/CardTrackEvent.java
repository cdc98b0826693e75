package com.jalreza.videoincentive;

/**
 * Tracking events for the companion card; names match the card "track" keys parsed above.
 */
public enum CardTrackEvent {
    CREATIVE_VIEW,
    CLICK,
}
