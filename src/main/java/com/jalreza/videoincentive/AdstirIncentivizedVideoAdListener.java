package com.jalreza.videoincentive;

/**
 * Callbacks from AdstirIncentivizedVideoAd: the fetch result after caching, and playback events
 * relayed by matching broadcasts.
 */
public interface AdstirIncentivizedVideoAdListener {
  public void onFetched(AdstirIncentivizedVideoAd video);
  public void onFetchedFailed(AdstirVideoIncentivizedError error);
  public void onVideoStarted();
  public void onVideoCompleted();
  public void onShow();
  public void onHide();
  public void onClose();
  public void onIncentivized(boolean success);
}
