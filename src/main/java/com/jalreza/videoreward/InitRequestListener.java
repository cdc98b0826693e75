/*
 * Continues initialization once the advertising id arrives. It stores the id in shared static
 * state, builds the init URL, and makes a blocking GET with the configured user agent. On a 200
 * reply with a body, it parses the reply into the shared init response. Only a successful parse
 * posts InitResponseRunnable to the UI thread; every other outcome ends here with at most a log
 * line.
 */
package com.jalreza.videoreward;

import android.app.Activity;

import com.jalreza.common.AdStirHttpClient;
import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Log;

import java.net.HttpURLConnection;
import java.util.HashMap;

class InitRequestListener implements GooglePlayId.GooglePlayIdListenner {
    private final Activity activity;
    private final String mediaId;
    private final int[] spotNos;

    InitRequestListener(Activity activity, String mediaId, int[] spotNos) {
        this.activity = activity;
        this.mediaId = mediaId;
        this.spotNos = spotNos;
    }

    @Override
    public void returnGooglePlayId(String gid) {
        // Stored before the URL is built, so the id is kept even when the request later fails.
        AdstirVideoReward.adid = gid;
        String initializeUrl = AdstirVideoReward.getInitializeUrl(this.activity, this.mediaId, this.spotNos);
        // A null URL ends initialization silently, with no request and no callback.
        if (initializeUrl != null) {
            Log.d("url: " + initializeUrl);
            HashMap<String, String> headers = new HashMap<>();
            headers.put("User-Agent", AdstirVideoReward.userAgent);
            // This request blocks, with the 30 s TIMEOUT, so this callback must not run on the UI
            // thread.
            AdStirHttpClient.AdStirHttpResponse adStirHttpResponse = new AdStirHttpClient(initializeUrl, AdstirVideoReward.TIMEOUT, headers).get();
            if (adStirHttpResponse != null) {
                String responseBody = adStirHttpResponse.getResponseBody();
                int responseCode = adStirHttpResponse.getResponseCode();
                Log.d("AdstirVideoReward::init::GetOK");
                Log.d("AdstirVideoReward::init::adid->" + AdstirVideoReward.adid);
                // Only HTTP 200 with a non-empty body counts as success; a null response object
                // ends the callback without any log.
                if (responseCode == HttpURLConnection.HTTP_OK && responseBody != null && responseBody.length() > 0) {
                    // Overwritten even on failure: a reply that fails to parse leaves the shared
                    // field null.
                    AdstirVideoReward.initResponse = AdstirVideoRewardInitResponse.getInitResponse(responseBody);
                    if (AdstirVideoReward.initResponse != null) {
                        // The parsed result is handed to the UI thread, because this callback runs
                        // on the request's thread.
                        this.activity.runOnUiThread(new InitResponseRunnable(this.activity));
                        return;
                    }
                    Log.e("Failed to initializing.");
                    return;
                }
                Log.e("Failed to initializing.");
            }
        }
    }
}
