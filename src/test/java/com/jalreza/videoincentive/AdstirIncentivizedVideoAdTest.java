/*
 * Robolectric tests for the incentivized video flow: parsing a video reply, caching its media, and
 * playing it in AdstirFullscreenActivity. setUp has the server answer /v.mp4 with a few bytes so
 * caching can download. load() records each listener callback in events in call order and waits
 * for the first one. The tests check event order, the tracking URLs reached, the parser's choice
 * and refusals, and the cache file.
 */
package com.jalreza.videoincentive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalreza.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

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

	private AdstirIncentivizedVideoAd load(Activity activity, AdstirVideo video) {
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
		// Returns once the first callback, normally "fetched", has arrived.
		StandIn.await(() -> !events.isEmpty());
		return ad;
	}

	@Test
	public void cachesTheVideoAndPlaysItToTheReward() throws Exception {
		Activity activity = StandIn.show(Activity.class, null);
		AdstirIncentivizedVideoAd ad = load(activity, AdstirVideoParser.parse(activity, "{" + VIDEO + "}"));
		// Loading downloaded the media from the server into the cache.
		server.request("GET http://cdn.adserver.example/v.mp4");
		assertTrue(AdstirVideoCache.isCached(activity, "http://cdn.adserver.example/v.mp4"));

		ad.show();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdstirFullscreenActivity.class.getName(), intent.getComponent().getClassName());
		// The started intent is handed to StandIn.play, and the test waits until the ad reports
		// close.
		StandIn.play(intent);
		StandIn.await(() -> events.contains("close"));
		// A full play reports start, completion and a successful reward before hide and close, in
		// exactly this order.
		assertEquals("[fetched, show, started, completed, incentivized true, hide, close]", events.toString());
		for (String hit : new String[] {"imp", "start", "q1", "q2", "q3", "complete"}) {
			server.request("GET http://tr.adserver.example/" + hit);
		}

		// A new video on w.mp4 is not yet fetched when show() runs, so no screen starts.
		// lastIndexOf("fetched") > 0 waits for a second "fetched" after the first at index 0.
		ad.load(AdstirVideoParser.parse(activity, "{" + VIDEO.replace("v.mp4", "w.mp4") + "}"));
		ad.show();
		assertNull(shadowOf(activity).getNextStartedActivity());
		StandIn.await(() -> events.lastIndexOf("fetched") > 0);
	}

	private static String media(String deliv, String src, String type, int w, int h) {
		return "{\"deliv\":\"" + deliv + "\",\"src\":\"" + src + "\",\"type\":\"" + type + "\",\"w\":" + w + ",\"h\":" + h + "}";
	}

	/**
	 * fail() throws AssertionError, which catch (Exception) does not catch. A parse that succeeds
	 * therefore fails the test, and any exception must be AdstirVideoParserException.
	 */
	private static void assertRejected(Activity activity, String video) {
		try {
			AdstirVideoParser.parse(activity, "{\"crtv\":{\"video\":" + video + "}}");
			fail("parsed " + video);
		} catch (Exception e) {
			assertTrue(e instanceof AdstirVideoParserException);
		}
	}

	@Test
	public void parserPicksThePlayableMediaNearestTheScreensAspect() throws Exception {
		Activity activity = StandIn.show(Activity.class, null);
		// The streaming, webm and 3404 by 5000 entries must all be passed over. The portrait mp4
		// (360 by 640) must also win over the landscape one.
		String medias = "[" + media("progressive", "land.mp4", "video/mp4", 640, 360) + ","
				+ media("progressive", "port.mp4", "video/mp4", 360, 640) + ","
				+ media("streaming", "stream.mp4", "video/mp4", 320, 470) + ","
				+ media("progressive", "webm.webm", "video/webm", 320, 470) + ","
				+ media("progressive", "huge.mp4", "video/mp4", 3404, 5000) + "]";
		AdstirVideo video = AdstirVideoParser.parse(activity, "{\"crtv\":{\"video\":{\"track\":{\"progress\":"
				+ "[{\"offset\":2,\"url\":\"p2\"}]},\"media\":" + medias + "}}}");
		assertEquals("port.mp4", video.getMediaUrl());
		// A progress tracker keeps its offset, here 2, among its params.
		assertEquals(2, video.getMediaEvents().getOne(MediaTrackEvent.PROGRESS).getParams().get("offset"));

		// A list holding only streaming media is refused, as is a progress offset below zero.
		assertRejected(activity, "{\"track\":{},\"media\":[" + media("streaming", "a.mp4", "video/mp4", 640, 360) + "]}");
		assertRejected(activity, "{\"track\":{\"progress\":[{\"offset\":-1,\"url\":\"p\"}]},\"media\":["
				+ media("progressive", "a.mp4", "video/mp4", 640, 360) + "]}");
	}

	@Test
	public void cacheReusesItsFileReportsAFailedDownloadAndEmpties() throws Exception {
		Activity activity = StandIn.show(Activity.class, null);
		final List<String> results = new ArrayList<String>();
		AdstirVideoCacheListener listener = new AdstirVideoCacheListener() {
			public void cacheCompleted(String path) {
				results.add(path);
			}

			public void cacheFailed(AdstirVideoIncentivizedError error) {
				results.add(error.toString());
			}
		};
		String url = "http://cdn.adserver.example/v.mp4";
		// Caches the same URL twice, waiting each time for the matching result count.
		for (int i = 1; i <= 2; i++) {
			AdstirVideoCache.cache(activity, url, listener);
			final int count = i;
			StandIn.await(() -> results.size() == count);
		}
		// Both calls give the same path and the server saw one request, so the second call reused
		// the file.
		assertEquals(results.get(0), results.get(1));
		assertEquals(1, server.requests().size());

		// Port 1 on the loopback address refuses the connection, so caching reports NETWORK_ERROR
		// and leaves nothing cached.
		String unreachable = "http://127.0.0.1:1/v.mp4";
		AdstirVideoCache.cache(activity, unreachable, listener);
		StandIn.await(() -> results.size() == 3);
		assertEquals("NETWORK_ERROR", results.get(2));
		assertFalse(AdstirVideoCache.isCached(activity, unreachable));

		// deleteAll reports success, and the file from the first download is no longer cached.
		assertTrue(AdstirVideoCache.deleteAll(activity));
		assertFalse(AdstirVideoCache.isCached(activity, url));
	}

	@Test
	public void playerRewardsNothingOnBackAndShowsTheCardAfterAFullPlay() throws Exception {
		Activity activity = StandIn.show(Activity.class, null);
		String card = ",\"card\":{\"type\":\"html\",\"html\":\"<a href='http://lp.adserver.example/card'>card</a>\","
				+ "\"track\":{\"creativeView\":[\"http://tr.adserver.example/view\"],\"click\":[\"http://tr.adserver.example/click\"]}}";
		AdstirIncentivizedVideoAd ad = load(activity,
				AdstirVideoParser.parse(activity, "{" + VIDEO.substring(0, VIDEO.length() - 1) + card + "}}"));
		// Every media source gets a 4000 ms duration, giving the player a length to play through.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		ad.show();
		// setup() takes the screen from the started intent through create, start and resume.
		ActivityController<AdstirFullscreenActivity> screen = Robolectric.buildActivity(AdstirFullscreenActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		StandIn.await(() -> events.contains("started"));
		// Back during playback finishes the screen with a failed reward. Pausing, stopping and
		// destroying it is what lets hide and close arrive.
		screen.get().onBackPressed();
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		StandIn.await(() -> events.contains("close"));
		assertEquals("[fetched, show, started, incentivized false, hide, close]", events.toString());

		events.clear();
		ad.show();
		// A second show plays to the end. The screen then stays open and shows the card html in a
		// WebView.
		screen = Robolectric.buildActivity(AdstirFullscreenActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		StandIn.await(() -> events.contains("incentivized true"));
		assertFalse(screen.get().isFinishing());
		View root = screen.get().getWindow().getDecorView();
		WebView wv = StandIn.views(root, WebView.class).get(0);
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("lp.adserver.example/card"));
		server.request("GET http://tr.adserver.example/view");
		// A link in the card is handled by the client: it hits the click tracker and opens the
		// landing page through the application.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://lp.adserver.example/card"));
		server.request("GET http://tr.adserver.example/click");
		assertEquals("http://lp.adserver.example/card",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		// The card's Close button finishes the screen.
		for (TextView t : StandIn.views(root, TextView.class)) {
			if ("Close".equals(t.getText().toString())) {
				t.performClick();
			}
		}
		assertTrue(screen.get().isFinishing());
	}
}
