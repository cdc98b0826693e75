package com.jalreza.videoreward;

/**
 * The result an adapter gives when a video finishes.
 */
public class AdstirVideoRewardResult {
}
