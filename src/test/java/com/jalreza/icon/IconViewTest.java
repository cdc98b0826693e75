/*
 * Robolectric tests that drive IconView against the local server object. Each test registers a
 * reply for the icon endpoint and attaches a view to an activity. It then waits for the listener's
 * first word in events and checks the recorded request and what the view holds. events is shared
 * by the helpers, so a test that loads twice clears it between loads.
 */
package com.jalreza.icon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalreza.StandIn;
import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class IconViewTest {
	private StandIn server;
	private Activity activity;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = new StandIn();
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Makes a new activity and a view for media MEDIA-1, space 5 and slot 4, the three values the
	 * query assertions below expect.
	 */
	private IconView show() {
		activity = StandIn.show(Activity.class, null);
		IconView view = new IconView(activity, "MEDIA-1", 5, 4);
		view.setInterval(0);
		return show(view);
	}

	/**
	 * Attaching the view is what starts its load, so the listener is set first. Returns only once
	 * some event has arrived.
	 */
	private IconView show(IconView view) {
		listen(view);
		activity.setContentView(view);
		StandIn.await(() -> !events.isEmpty());
		return view;
	}

	private void listen(IconView view) {
		view.setListener(new AdListener() {
			public void onReceived(BaseAdView adView) {
				events.add("received");
			}

			public void onFailed(BaseAdView adView) {
				events.add("failed");
			}

			public void onError(BaseAdView adView, AdErrorCode errorCode) {
				events.add("error");
			}
		});
	}

	@Test
	public void showsTheIconAdsHtmlAndTellsNoFill() throws Exception {
		server.reply("/adi2/index", "{\"html\":\"<a href='http://lp.example/'>icon ad</a>\"}");
		IconView view = show();
		String request = server.request("GET https://dist.icon-ads.example/adi2/");
		// The query carries the media id, space number, slot and, as origin, the activity's
		// package name.
		assertTrue(request, request.contains("symbol=MEDIA-1&space_no=5&slot=4&origin=" + activity.getPackageName()));
		assertEquals("received", events.get(0));
		// The view's first child is a container, and that container's first child is the WebView
		// given the reply's html.
		WebView wv = (WebView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("<a href='http://lp.example/'>icon ad</a>"));

		events.clear();
		// show() builds a new activity and view, whose request now gets no ad.
		server.noFill("/adi2/index");
		show();
		assertEquals("failed", events.get(0));
	}

	@Test
	public void aReplyHandledAfterTheTimeoutIsNotShown() throws Exception {
		server.reply("/adi2/index", "{\"html\":\"icon ad\"}");
		activity = StandIn.show(Activity.class, null);
		IconView view = new IconView(activity, "MEDIA-1", 5, 4);
		view.setInterval(0);
		listen(view);
		// the view starts as it is attached; the main looper, paused, holds the reply
		activity.setContentView(view);
		// Polls at most 3000 times at 10 ms, about 30 seconds, until the server has recorded the
		// request.
		for (int i = 0; i < 3000 && server.requests().isEmpty(); i++) {
			Thread.sleep(10);
		}
		// The test counts on these 11 seconds outlasting the view's wait. Idling the looper then
		// hands over the held reply: only "failed" may be reported, and the container stays empty.
		Thread.sleep(11000);
		StandIn.await(() -> !events.isEmpty());
		ShadowLooper.idleMainLooper();
		assertEquals("[failed]", events.toString());
		assertEquals(0, ((ViewGroup) view.getChildAt(0)).getChildCount());
	}

	@Test
	public void loadsWithEmptyValuesWhenInflatedWithoutMedia() throws Exception {
		server.reply("/adi2/index", "{\"html\":\"icon ad\"}");
		activity = StandIn.show(Activity.class, null);
		show(new IconView(activity, Robolectric.buildAttributeSet().build()));
		assertEquals("received", events.get(0));
		// With an empty attribute set, the view sends an empty symbol and origin and the text null
		// for space and slot.
		server.request("GET https://dist.icon-ads.example/adi2/?symbol=&space_no=null&slot=null&origin=&");
	}

	@Test
	public void excludesAFailedAdaptersNetworkUntilANormalRefresh() throws Exception {
		server.reply("/adi2/index", "{\"adtype\":\"med\",\"med\":{\"class\":\"FailingIconAdapter\",\"id\":7}}");
		IconView view = show();
		// After the adapter's first fetch fails, the view asks again with network id 7 excluded.
		server.request("GET https://dist.icon-ads.example/adi2/", "&exclude_network=7&");
		assertEquals(2, server.requests().size());
		assertFalse(server.requests().get(0).contains("exclude_network"));

		// Screen off followed by user present triggers a third request, which no longer carries
		// the exclusion.
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		StandIn.await(() -> server.requests().size() == 3);
		assertFalse(server.requests().get(2).contains("exclude_network"));
	}
}
