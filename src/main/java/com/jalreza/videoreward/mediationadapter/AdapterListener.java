/*
 * Events an adapter raises through AdapterBase's forwarding methods. Only load, failure and start
 * failure carry the spot number; finish carries a result object instead.
 */
package com.jalreza.videoreward.mediationadapter;

import com.jalreza.videoreward.AdstirVideoRewardResult;

public interface AdapterListener {
    public void onLoad(int spotNo);

    public void onFailed(int spotNo);

    public void onStart();

    public void onStartFailed(int spotNo);

    public void onFinished(AdstirVideoRewardResult result);

    public void onClose();

    public void onClicked();

    public void onReward();

    public void onRewardCanceled();
}
