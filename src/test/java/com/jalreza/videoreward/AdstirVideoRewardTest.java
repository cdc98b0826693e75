/*
 * Robolectric tests for AdstirVideoReward. setUp has the server answer the media, the init
 * endpoint (spot 6, class None) and the dist endpoint, whose reply reuses the incentivized test's
 * video. It then calls AdstirVideoReward.init for spot 6, so each test starts with init under way.
 * record() turns the listener callbacks into strings; only load and failed carry the spot number.
 * Tests cover a full reward play, no fill, reply validation, adapter retries, a missing init reply
 * and the stored tracking file.
 */
package com.jalreza.videoreward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.jalreza.StandIn;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAdTest;
import com.jalreza.videoreward.mediationadapter.AdapterBase;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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
		// The init request carries the app id, the spot list and a uid parameter.
		String init = server.request("GET https://", "/video/reward/bs?");
		assertTrue(init, init.contains("app_id=MEDIA-1") && init.contains("spot_nos=6") && init.contains("uid="));
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Package-private and static so any test can pass its own list.
	 */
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
		// After a load, the reward can be shown, and currency and amount come from the dist
		// reply's reward block.
		assertTrue(reward.canShow());
		assertEquals("coin", reward.getRewardCurrency());
		assertEquals("10", reward.getRewardAmount());
		String dist = server.request("/video/reward/dist?");
		assertTrue(dist, dist.contains("app_id=MEDIA-1") && dist.contains("spot_no=6"));

		reward.showRewardVideo();
		StandIn.play(shadowOf(activity).getNextStartedActivity());
		StandIn.await(() -> events.contains("close"));
		// A full play reports start, finish and reward before close.
		assertEquals("[load 6, start, finished, reward, close]", events.toString());
		// The play report echoes gid, nid, rid and trk from the dist reply.
		server.request("GET https://", "/video/reward/play?gid=11&nid=12&rid=r1&trk=t1");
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

	@Test
	public void repliesMissingARequiredFieldAreRefused() {
		String dist = "{\"gid\":1,\"nid\":2,\"rid\":\"r\",\"trk\":\"t\",\"type\":\"vrm\",\"spid\":6,"
				+ "\"reward\":{\"currency\":\"coin\",\"amount\":\"1\"},\"med\":{\"class\":\"Net\",\"params\":{\"key\":\"v\"}}}";
		// A vrm reply with a med block is enabled and exposes its class and params. Removing trk
		// alone makes it disabled.
		AdstirVideoRewardDistResponse med = AdstirVideoRewardDistResponse.getDistResponse(activity, dist);
		assertTrue(med.isEnable());
		assertEquals("Net", med.getMediationClassName());
		assertEquals("v", med.getMediationParameters().get("key"));
		assertFalse(AdstirVideoRewardDistResponse.getDistResponse(activity, dist.replace("\"trk\":\"t\",", "")).isEnable());

		String init = "{\"type\":\"vrm\",\"lid\":3,\"config\":[{\"class\":\"Net\",\"spots\":[{\"spot\":6,\"params\":{}},{\"spot\":7,\"params\":{}}]}]}";
		// The init reply lists spots in config order, and a reply without lid is refused with
		// null.
		AdstirVideoRewardInitResponse response = AdstirVideoRewardInitResponse.getInitResponse(init);
		assertEquals("vrm", response.getType());
		assertEquals("[6, 7]", response.getSpotNos().toString());
		assertNull(AdstirVideoRewardInitResponse.getInitResponse(init.replace("\"lid\":3,", "")));
	}

	@Test
	public void aFailingAdapterRetriesWithExclusionsThenFails() throws Exception {
		server.reply("/video/reward/dist", "{\"gid\":11,\"nid\":12,\"rid\":\"r1\",\"trk\":\"t1\",\"type\":\"vrm\",\"spid\":6,"
				+ "\"reward\":{\"currency\":\"coin\",\"amount\":\"10\"},\"med\":{\"class\":\"FailingRewardAdapter\"}}");
		AdstirVideoReward reward = new AdstirVideoReward(activity, "MEDIA-1", 6);
		reward.setAdstirVideoRewardListener(record(events));
		reward.load();
		StandIn.await(() -> !events.isEmpty());
		assertEquals("[failed 6]", events.toString());
		List<String> dists = new ArrayList<String>();
		for (String r : server.requests()) {
			if (r.contains("/video/reward/dist?")) {
				dists.add(r);
			}
		}
		// Eleven dist requests: the first has no exclusions, and each retry adds one more 12%7C11
		// entry. Request 1 has one entry and request 10 has ten.
		assertEquals(11, dists.size());
		assertFalse(dists.get(0).contains("excl_ids"));
		assertTrue(dists.get(1).contains("excl_ids=12%7C11&") || dists.get(1).endsWith("excl_ids=12%7C11"));
		assertTrue(dists.get(10).contains("excl_ids=12%7C11" + new String(new char[9]).replace("\0", "%2C12%7C11")));

		events.clear();
		server.reply("/video/reward/dist", "{\"gid\":11,\"nid\":12,\"rid\":\"r1\",\"trk\":\"t1\",\"type\":\"vrm\",\"spid\":6,"
				+ "\"reward\":{\"currency\":\"coin\",\"amount\":\"10\"},\"med\":{\"class\":\"NoSuchAdapter\"}}");
		// A reply naming NoSuchAdapter also ends in a single failed 6.
		reward.load();
		StandIn.await(() -> !events.isEmpty());
		assertEquals("[failed 6]", events.toString());
	}

	@Test
	public void loadFailsWhenNoInitReplyCame() throws Exception {
		// Waits for init from setUp to finish and lets pending main-looper work run, so nothing
		// sets initResponse again after it is cleared.
		StandIn.await(() -> AdstirVideoReward.initResponse != null);
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		AdstirVideoReward.initResponse = null;
		AdstirVideoReward reward = new AdstirVideoReward(activity, "MEDIA-1", 6);
		reward.setAdstirVideoRewardListener(record(events));
		reward.load();
		StandIn.await(() -> !events.isEmpty());
		assertEquals("[failed 6]", events.toString());
	}

	@Test
	public void storedTrackingUrlsAreRetriedCountedAndDropped() throws Exception {
		String dead = "http://127.0.0.1:1/";
		// Each stored line is a count, a tab and a URL.
		FileOutputStream out = activity.openFileOutput("adstir_reward_store_url.dat", Context.MODE_PRIVATE);
		out.write(("10\t" + dead + "ten\n11\t" + dead + "eleven\n0\thttp://tr.adserver.example/sent\n3\t" + dead + "three\n").getBytes("UTF-8"));
		out.close();
		// After one pass, the URL that reached the server is gone. The unreachable ones with
		// counts 10 and 3 rise to 11 and 4, and the one already at 11 is dropped.
		AdapterBase.hitStoredTrackUrl(activity);
		server.request("GET http://tr.adserver.example/sent");
		assertEquals(Arrays.asList("11\t" + dead + "ten", "4\t" + dead + "three"),
				Files.readAllLines(activity.getFileStreamPath("adstir_reward_store_url.dat").toPath()));
	}
}
