/*
 * Parses one distribution reply (JSON) into a mutable holder of ad ids, tracking value, reward
 * currency and amount, and either a mediation class with string parameters or a parsed video
 * creative. getDistResponse is the entry point and always returns an object, even when parsing
 * fails. The enable flag tells the caller whether every required key was read. A "med" object
 * takes precedence over "crtv"; with neither, the mediation fields and the video stay unset.
 */
package com.jalreza.videoreward;

import android.app.Activity;

import com.jalreza.common.Log;
import com.jalreza.videoincentive.AdstirVideo;
import com.jalreza.videoincentive.AdstirVideoParser;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdstirVideoRewardDistResponse {
    private int gid;
    private int nid;
    private String rid;
    private String trk;
    private String type;
    private String mediationClassName;
    private HashMap<String, String> mediationParameters;
    private String currency;
    private String amount;
    private int spid;
    private AdstirVideo video;
    /**
     * Starts false and is set true only as the last step of a parse that threw nothing, so callers
     * should check isEnable before trusting the other fields.
     */
    private boolean enable = false;


    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public int getNid() {
        return nid;
    }

    public void setNid(int nid) {
        this.nid = nid;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getTrk() {
        return trk;
    }

    public void setTrk(String trk) {
        this.trk = trk;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMediationClassName() {
        return mediationClassName;
    }

    public void setMediationClassName(String mediationClassName) {
        this.mediationClassName = mediationClassName;
    }

    public HashMap<String, String> getMediationParameters() {
        return mediationParameters;
    }

    public void setMediationParameters(HashMap<String, String> mediationParameters) {
        this.mediationParameters = mediationParameters;
    }

    /**
     * Needs the map to exist: getDistResponse creates it, but an instance built with the plain
     * constructor has a null map until setMediationParameters is called.
     */
    public void setMediationParameter(String key, String value) {
        this.mediationParameters.put(key, value);
    }

    /**
     * Reads the required keys in order, then the optional mediation or creative branch. Any
     * exception is logged and swallowed, and the partly filled object is still returned. For
     * example, if "spid" is missing, gid through type are set, currency, amount and the video stay
     * null, and enable stays false.
     */
    public static AdstirVideoRewardDistResponse getDistResponse(Activity activity, String json) {
        AdstirVideoRewardDistResponse response = new AdstirVideoRewardDistResponse();
        // Created before parsing so that setMediationParameter can add to it while the "params"
        // keys are walked.
        response.mediationParameters = new HashMap<String, String>();
        Log.d("AdstirVideoRewardDistResponse:" + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getInt and getString throw JSONException when a key is absent, which skips every
            // later step, including setEnable(true).
            response.setGid(jsonObject.getInt("gid"));
            response.setNid(jsonObject.getInt("nid"));
            response.setRid(jsonObject.getString("rid"));
            response.setTrk(jsonObject.getString("trk"));
            response.setType(jsonObject.getString("type"));
            response.setSpId(jsonObject.getInt("spid"));

            // "reward" is required too; its absence ends the parse as an error.
            JSONObject rewardJsonobj = jsonObject.getJSONObject("reward");
            response.setCurrency(rewardJsonobj.getString("currency"));
            response.setAmount(rewardJsonobj.getString("amount"));

            // The "crtv" branch is tried only when there is no "med" object, so a reply with both
            // yields mediation data and no video.
            if (jsonObject.has("med")) {
                JSONObject med = jsonObject.getJSONObject("med");
                response.setMediationClassName(med.getString("class"));
                if (med.has("params")) {
                    JSONObject params = med.getJSONObject("params");
                    // Each key of "params" becomes one map entry; the map keeps the last value for
                    // a given key.
                    for (Iterator<?> i = params.keys(); i.hasNext(); ) {
                        String key = (String) i.next();
                        response.setMediationParameter(key, params.getString(key));
                    }
                }
            } else if (jsonObject.has("crtv")) {
                // The parser is given the whole reply text and the activity, not just the "crtv"
                // object.
                AdstirVideo video = AdstirVideoParser.parse(activity, json);
                response.setVideo(video);
            }
            response.setEnable(true);
        } catch (JSONException e) {
            Log.e(e);
        } catch (Exception e) {
            Log.e(e);
        }
        return response;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAmount() {
        return amount;
    }


    public int getSpId() {
        return spid;
    }

    public void setSpId(int spid) {
        this.spid = spid;
    }


    public AdstirVideo getVideo() {
        return video;
    }

    public void setVideo(AdstirVideo video) {
        this.video = video;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }


}
