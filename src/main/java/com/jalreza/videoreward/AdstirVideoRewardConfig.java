/*
 * Holds the class name and the spots of one config. spots starts empty and only grows through
 * addSpot. getSpots returns the list itself, so changes made through it show here too.
 */
package com.jalreza.videoreward;

import java.util.ArrayList;

/**
 * One mediation class of the init reply, with its spots.
 */
public class AdstirVideoRewardConfig {
    private String className;
    private ArrayList<AdstirVideoRewardSpot> spots = new ArrayList<AdstirVideoRewardSpot>();

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public ArrayList<AdstirVideoRewardSpot> getSpots() {
        return spots;
    }

    public void addSpot(AdstirVideoRewardSpot spot) {
        this.spots.add(spot);
    }
}
