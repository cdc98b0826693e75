/*
 * Robolectric tests for AdstirInterstitial that load its settings from the local server and check
 * what each show method does. load() registers the settings reply and builds an interstitial for
 * MEDIA-1 spot 1. It routes both listeners into events, waits, and removes the leading "setting"
 * so later assertions see only dialog events. Started activities are only recorded, so the tests
 * launch AdstirInterstitialActivity themselves from the captured intent.
 */
package com.jalreza.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalreza.StandIn;
import com.jalreza.icon.IconView;
import com.jalreza.webview.AdstirMraidView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdstirInterstitialTest {
	private StandIn server;
	private Activity activity;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = new StandIn();
		activity = StandIn.show(Activity.class, null);
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Fails the calling test unless the first event is "setting", so a settings reply the
	 * interstitial refuses stops the test here.
	 */
	private AdstirInterstitial load(String settings) throws Exception {
		server.reply("/interstitial/setting", settings);
		AdstirInterstitial inter = new AdstirInterstitial("MEDIA-1", 1);
		inter.setListener(new AdstirInterstitial.AdstirInterstitialListener() {
			public void onReceiveSetting() {
				events.add("setting");
			}

			public void onFailedToReceiveSetting() {
				events.add("no setting");
			}
		});
		inter.setDialoglistener(new AdstirInterstitial.AdstirInterstitialDialogListener() {
			public void onPositiveButtonClick() {
				events.add("positive");
			}

			public void onNegativeButtonClick() {
				events.add("negative");
			}

			public void onCancel() {
				events.add("cancel");
			}
		});
		inter.load();
		StandIn.await(() -> !events.isEmpty());
		assertEquals("setting", events.remove(0));
		return inter;
	}

	@Test
	public void showTypeBOpensTheDialogWhoseButtonClosesIt() throws Exception {
		AdstirInterstitial inter = load("{\"webview\":{\"media\":\"MEDIA-1\",\"spot\":2,\"width\":300,\"height\":250},"
				+ "\"icon\":{\"media\":\"MEDIA-1\",\"spot\":3},\"show\":{\"limit\":0,\"rate\":100}}");
		// The settings request carries the app id and the spot number 1 passed to the constructor.
		assertTrue(server.request("GET http://ad.adserver.example/interstitial/setting?").contains("app_id=MEDIA-1&ad_spot_no=1"));
		inter.setDialogText("Thanks for playing");
		inter.showTypeB(activity);
		// showTypeB starts the interstitial screen, taking its extras from the settings: media and
		// width from the webview block, spot from the icon block.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdstirInterstitialActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("MEDIA-1", intent.getStringExtra("wvMedia"));
		assertEquals(300, intent.getIntExtra("wvWidth", 0));
		assertEquals(3, intent.getIntExtra("iconSpot", 0));

		// The recorded intent is launched by hand so its layout can be inspected.
		Activity screen = StandIn.show(AdstirInterstitialActivity.class, intent);
		View root = screen.getWindow().getDecorView();
		assertEquals(1, StandIn.views(root, AdstirMraidView.class).size());
		assertEquals(1, StandIn.views(root, IconView.class).size());
		List<String> texts = new ArrayList<String>();
		TextView close = null;
		// Gathers every TextView's text and keeps the one reading "Close", so the dialog text and
		// the button can both be checked.
		for (TextView t : StandIn.views(root, TextView.class)) {
			texts.add(t.getText().toString());
			if ("Close".equals(t.getText().toString())) {
				close = t;
			}
		}
		assertTrue(texts.toString(), texts.contains("Thanks for playing"));
		// Clicking Close must finish the screen and report the positive button, and nothing else.
		close.performClick();
		assertTrue(screen.isFinishing());
		assertEquals("[positive]", events.toString());
	}

	@Test
	public void showTypeCReportsTheMediationImpressionOrFallsBackToTheFullScreenAd() throws Exception {
		AdstirInterstitial inter = load("{\"full\":{\"media\":\"MEDIA-1\",\"spot\":9,"
				+ "\"mediation\":[{\"class\":\"ReportingAdapter\",\"nid\":7,\"weight\":1}]}}");
		// ReportingAdapter always reports an ad, so showTypeC returns true and posts an impression
		// report for spot 9 from the full block. No activity is started.
		assertTrue(inter.showTypeC(activity));
		String report = server.request("POST http://ad.adserver.example/interstitial/report");
		assertTrue(report, report.contains("app_id=MEDIA-1&ad_spot_no=9&"));
		// The report body is compared as URL-encoded form data, exactly as sent.
		assertTrue(report, report.contains("data=%7B%22data%22%3A%5B%7B%22impression%22%3A1%2C%22sdk_id%22%3A7%7D%5D%7D"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With an adapter class named AbsentAdapter, showTypeC still returns true but falls back
		// to the full-screen activity, whose extras hold the full block's media and spot.
		inter = load("{\"full\":{\"media\":\"MEDIA-1\",\"spot\":9,"
				+ "\"mediation\":[{\"class\":\"AbsentAdapter\",\"nid\":8,\"priority\":1}]}}");
		assertTrue(inter.showTypeC(activity));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("MEDIA-1", intent.getStringExtra("fullMedia"));
		assertEquals(9, intent.getIntExtra("fullSpot", 0));
		Activity screen = StandIn.show(AdstirInterstitialActivity.class, intent);
		View root = screen.getWindow().getDecorView();
		assertEquals(1, StandIn.views(root, AdstirMraidView.class).size());
		// The first ImageView on that screen acts as the close control. Clicking it finishes the
		// screen and reports cancel.
		List<ImageView> close = StandIn.views(root, ImageView.class);
		close.get(0).performClick();
		assertTrue(screen.isFinishing());
		assertEquals("[cancel]", events.toString());
	}

	private static AdstirInterstitial.Mediation mediation(String json) throws Exception {
		return AdstirInterstitial.Mediation.build(new JSONObject(json));
	}

	@Test
	public void mediationEntriesNeedClassNidAndWeightOrPriorityAndSortByThem() throws Exception {
		// An entry without a class, a nid, or one of weight and priority is refused with null.
		assertNull(mediation("{\"nid\":1,\"weight\":1}"));
		assertNull(mediation("{\"class\":\"A\",\"weight\":1}"));
		assertNull(mediation("{\"class\":\"A\",\"nid\":1}"));
		AdstirInterstitial.Mediation m = mediation("{\"class\":\"A\",\"nid\":1,\"priority\":2,\"key\":\"v\"}");
		// The class name is placed in the interstitial mediationadapter package, and extra keys
		// such as key end up in map.
		assertEquals("com.jalreza.interstitial.mediationadapter.A", m.className);
		assertEquals("v", m.map.get("key"));

		List<AdstirInterstitial.Mediation> list = new ArrayList<AdstirInterstitial.Mediation>();
		for (String entry : new String[] {"\"class\":\"W3\",\"weight\":3", "\"class\":\"P5\",\"priority\":5",
				"\"class\":\"P0\",\"priority\":0", "\"class\":\"P150\",\"priority\":150",
				"\"class\":\"P1\",\"priority\":1", "\"class\":\"W1\",\"weight\":1"}) {
			list.add(mediation("{\"nid\":1," + entry + "}"));
		}
		AdstirInterstitial.Mediation.sort(list);
		List<String> order = new ArrayList<String>();
		for (AdstirInterstitial.Mediation e : list) {
			order.add(e.className.substring(e.className.lastIndexOf('.') + 1));
		}
		// After sorting, the two weight entries come first in either order. The four priority
		// entries follow in the order 1, 5, 0, 150.
		assertEquals(new HashSet<String>(Arrays.asList("W3", "W1")), new HashSet<String>(order.subList(0, 2)));
		assertEquals("[P1, P5, P0, P150]", order.subList(2, 6).toString());
	}

	@Test
	public void showLimitAndRateDrawTheScreen() throws Exception {
		// With limit 2 and rate 100, the first two showTypeA calls show and the third does not.
		// getStaticInterstitial is called after each one.
		AdstirInterstitial inter = load("{\"show\":{\"limit\":2,\"rate\":100}}");
		for (boolean expected : new boolean[] {true, true, false}) {
			assertEquals(expected, inter.showTypeA(activity));
			AdstirInterstitial.getStaticInterstitial();
		}
		// With rate 0, none of 50 attempts shows.
		inter = load("{\"show\":{\"limit\":0,\"rate\":0}}");
		for (int i = 0; i < 50; i++) {
			assertFalse(inter.showTypeA(activity));
		}
	}
}
