package com.jalreza.videoincentive;

/**
 * Playback tracking events; CREATIVE_VIEW is never set by AdstirVideoParser.
 */
public enum MediaTrackEvent {
    START,
    MUTED,
    UNMUTED,
    COMPLETED,
    PAUSE,
    RESUME,
    FIRST_QUARTILE,
    MID_POINT,
    THIRD_QUARTILE,
    CREATIVE_VIEW,
    PROGRESS,

}
