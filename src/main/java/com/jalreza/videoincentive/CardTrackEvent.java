package com.jalreza.videoincentive;

/**
 * Tracking events for the companion card; names match the card "track" keys that
 * AdstirVideoParser reads.
 */
public enum CardTrackEvent {
    CREATIVE_VIEW,
    CLICK,
}
