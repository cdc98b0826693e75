package com.jalreza.videoreward;

import java.util.HashMap;

/**
 * The parameters of one spot, by name.
 */
public class AdstirVideoRewardParam {
    private HashMap<String, String> parameters = new HashMap<String, String>();

    public void setParameter(String key, String value) {
        // A later value for the same key replaces the earlier one.
        parameters.put(key, value);
    }
}
