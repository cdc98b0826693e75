package com.jalreza.videoreward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.jalreza.StandIn;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAdTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdstirVideoRewardTest {
	private StandIn server;
	private Activity activity;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = new StandIn();
		server.reply("/v.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		server.reply("/video/reward/bs", "{\"type\":\"vr\",\"lid\":1,\"config\":[{\"class\":\"None\",\"spots\":[{\"spot\":6,\"params\":{}}]}]}");
		server.reply("/video/reward/dist", "{\"gid\":11,\"nid\":12,\"rid\":\"r1\",\"trk\":\"t1\",\"type\":\"vr\",\"spid\":6,"
				+ "\"reward\":{\"currency\":\"coin\",\"amount\":\"10\"}," + AdstirIncentivizedVideoAdTest.VIDEO + "}");
		activity = StandIn.show(Activity.class, null);
		AdstirVideoReward.init(activity, "MEDIA-1", new int[] {6});
		String init = server.request("/video/reward/bs?");
		assertTrue(init, init.contains("app_id=MEDIA-1") && init.contains("spot_nos=6") && init.contains("uid="));
	}

	@After
	public void tearDown() {
		server.close();
	}

	static AdstirVideoRewardListener record(final List<String> events) {
		return new AdstirVideoRewardListener() {
			public void onLoad(int spotNo) {
				events.add("load " + spotNo);
			}

			public void onFailed(int spotNo) {
				events.add("failed " + spotNo);
			}

			public void onStart(int spotNo) {
				events.add("start");
			}

			public void onStartFailed(int spotNo) {
				events.add("start failed");
			}

			public void onFinished(int spotNo) {
				events.add("finished");
			}

			public void onClose(int spotNo) {
				events.add("close");
			}

			public void onReward(int spotNo) {
				events.add("reward");
			}

			public void onRewardCanceled(int spotNo) {
				events.add("reward canceled");
			}
		};
	}

	@Test
	public void loadsShowsAndRewardsTheVideo() throws Exception {
		AdstirVideoReward reward = new AdstirVideoReward(activity, "MEDIA-1", 6);
		reward.setAdstirVideoRewardListener(record(events));
		reward.load();
		StandIn.await(() -> !events.isEmpty());
		assertEquals("load 6", events.get(0));
		assertTrue(reward.canShow());
		assertEquals("coin", reward.getRewardCurrency());
		assertEquals("10", reward.getRewardAmount());
		String dist = server.request("/video/reward/dist?");
		assertTrue(dist, dist.contains("app_id=MEDIA-1") && dist.contains("spot_no=6"));

		reward.showRewardVideo();
		StandIn.play(shadowOf(activity).getNextStartedActivity());
		StandIn.await(() -> events.contains("close"));
		assertEquals("[load 6, start, finished, reward, close]", events.toString());
		server.request("/video/reward/play?gid=11&nid=12&rid=r1&trk=t1");
		reward.destroy();
	}

	@Test
	public void noAdFromTheDistEndpointFails() throws Exception {
		server.noFill("/video/reward/dist");
		AdstirVideoReward reward = new AdstirVideoReward(activity, "MEDIA-1", 6);
		reward.setAdstirVideoRewardListener(record(events));
		reward.load();
		StandIn.await(() -> !events.isEmpty());
		assertEquals("[failed 6]", events.toString());
	}
}
