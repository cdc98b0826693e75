package com.jalreza.videoincentive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalreza.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdstirIncentivizedVideoAdTest {
	/** A reply with a 16:9 video and its tracking, as the video endpoints give it. */
	public static final String VIDEO = "\"crtv\":{\"imp\":[\"http://tr.adserver.example/imp\"],\"video\":{\"track\":{"
			+ "\"start\":[\"http://tr.adserver.example/start\"],\"firstQuartile\":[\"http://tr.adserver.example/q1\"],"
			+ "\"midpoint\":[\"http://tr.adserver.example/q2\"],\"thirdQuartile\":[\"http://tr.adserver.example/q3\"],"
			+ "\"complete\":[\"http://tr.adserver.example/complete\"]},"
			+ "\"media\":[{\"deliv\":\"progressive\",\"src\":\"http://cdn.adserver.example/v.mp4\",\"type\":\"video/mp4\",\"w\":640,\"h\":360}]}}";

	private StandIn server;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = new StandIn();
		server.reply("/v.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void cachesTheVideoAndPlaysItToTheReward() throws Exception {
		Activity activity = StandIn.show(Activity.class, null);
		AdstirVideo video = AdstirVideoParser.parse(activity, "{" + VIDEO + "}");
		AdstirIncentivizedVideoAd ad = new AdstirIncentivizedVideoAd(activity, "MEDIA-1", 6);
		ad.setAdstirIncentivizedVideoAdListener(new AdstirIncentivizedVideoAdListener() {
			public void onFetched(AdstirIncentivizedVideoAd video) {
				events.add("fetched");
			}

			public void onFetchedFailed(AdstirVideoIncentivizedError error) {
				events.add("fetch failed");
			}

			public void onVideoStarted() {
				events.add("started");
			}

			public void onVideoCompleted() {
				events.add("completed");
			}

			public void onShow() {
				events.add("show");
			}

			public void onHide() {
				events.add("hide");
			}

			public void onClose() {
				events.add("close");
			}

			public void onIncentivized(boolean success) {
				events.add("incentivized " + success);
			}
		});
		ad.load(video);
		StandIn.await(() -> !events.isEmpty());
		server.request("GET http://cdn.adserver.example/v.mp4");
		assertTrue(AdstirVideoCache.isCached(activity, "http://cdn.adserver.example/v.mp4"));

		ad.show();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdstirFullscreenActivity.class.getName(), intent.getComponent().getClassName());
		StandIn.play(intent);
		StandIn.await(() -> events.contains("close"));
		assertEquals("[fetched, show, started, completed, incentivized true, hide, close]", events.toString());
		for (String hit : new String[] {"imp", "start", "q1", "q2", "q3", "complete"}) {
			server.request("GET http://tr.adserver.example/" + hit);
		}
	}
}
