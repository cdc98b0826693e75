/*
 * Callbacks for rewarded-video events, each carrying the spot number it concerns.
 */
package com.jalreza.videoreward;

public interface AdstirVideoRewardListener {
    public void onLoad(int spotNo);
    public void onFailed(int spotNo);
    public void onStart(int spotNo);
    public void onStartFailed(int spotNo);
    public void onFinished(int spotNo);
    public void onClose(int spotNo);
    public void onReward(int spotNo);
    public void onRewardCanceled(int spotNo);

}
