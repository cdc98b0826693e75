/*
 * Parses the initialization reply into its type, an id, and a list of mediation configs, each
 * holding a class name and spots with string parameters. getInitResponse builds the whole tree in
 * one pass and returns null if any required key is missing. getSpotNos then flattens the tree into
 * the spot numbers it holds.
 */
package com.jalreza.videoreward;

import com.jalreza.common.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdstirVideoRewardInitResponse {

    private String type;
    private int lid;
    /**
     * Created in the constructor, so it is never null; it is empty when the reply has no "config"
     * array.
     */
    private ArrayList<AdstirVideoRewardConfig> configs;

    public AdstirVideoRewardInitResponse() {
        configs = new ArrayList<AdstirVideoRewardConfig>();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ArrayList<AdstirVideoRewardConfig> getConfigs() {
        return configs;
    }

    public void addConfig(AdstirVideoRewardConfig config) {
        this.configs.add(config);
    }

    public int getLid() {
        return lid;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    /**
     * Walks configs in list order and then each config's spots, keeping duplicates. For example,
     * config A with spots 1 and 2 plus config B with spot 2 gives [1, 2, 2].
     */
    public ArrayList<Integer> getSpotNos() {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (AdstirVideoRewardConfig config : configs) {
            ArrayList<AdstirVideoRewardSpot> spots = config.getSpots();
            for (AdstirVideoRewardSpot spot : spots) {
                result.add(spot.getSpot());
            }
        }
        return result;
    }

    /**
     * "type" and "lid" are required, while "config" is optional. Inside each config, "class",
     * "spots", and for each spot "spot" and "params", are all required. One bad entry makes the
     * whole call return null rather than a partial list.
     */
    public static AdstirVideoRewardInitResponse getInitResponse(String json) {
        AdstirVideoRewardInitResponse response = new AdstirVideoRewardInitResponse();

        try {
            JSONObject jsonObject = new JSONObject(json);
            response.setType(jsonObject.getString("type"));
            response.setLid(jsonObject.getInt("lid"));

            if (jsonObject.has("config")) {
                JSONArray configArray = jsonObject.getJSONArray("config");
                for (int i = 0; i < configArray.length(); i++) {
                    JSONObject configObj = configArray.getJSONObject(i);
                    AdstirVideoRewardConfig config = new AdstirVideoRewardConfig();
                    config.setClassName(configObj.getString("class"));
                    JSONArray spotsArray = configObj.getJSONArray("spots");
                    for (int j = 0; j < spotsArray.length(); j++) {
                        JSONObject spotObj = spotsArray.getJSONObject(j);
                        AdstirVideoRewardSpot spot = new AdstirVideoRewardSpot();
                        spot.setSpot(spotObj.getInt("spot"));
                        JSONObject paramObj = spotObj.getJSONObject("params");
                        Iterator<?> ite = paramObj.keys();
                        // A fresh parameter holder for each spot, so spots never share parameter
                        // maps.
                        AdstirVideoRewardParam param = new AdstirVideoRewardParam();
                        while (ite.hasNext()) {
                            String key = (String)ite.next();
                            param.setParameter(key, paramObj.getString(key));
                        }

                        spot.setParam(param);
                        config.addSpot(spot);
                    }
                    response.addConfig(config);
                }
            }

            // Reached only when the whole tree parsed; the null after the catch is the failure
            // result.
            return response;

        } catch (JSONException e) {
            Log.e(e);
        }
        return null;
    }



}
