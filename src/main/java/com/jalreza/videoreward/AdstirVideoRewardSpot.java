package com.jalreza.videoreward;

/**
 * A spot number of a config and its parameters.
 */
public class AdstirVideoRewardSpot {
    /**
     * 0 until setSpot is called; param stays null until setParam.
     */
    private int spot;
    private AdstirVideoRewardParam param;

    public int getSpot() {
        return spot;
    }

    public void setSpot(int spot) {
        this.spot = spot;
    }

    public void setParam(AdstirVideoRewardParam param) {
        this.param = param;
    }
}
