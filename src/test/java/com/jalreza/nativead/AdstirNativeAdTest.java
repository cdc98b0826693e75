/*
 * A Robolectric test for AdstirNativeAd against the local server. getAd() clears results, requests
 * an ad for MEDIA-1 spot 4, and waits for the listener to store either a response or "failed". It
 * returns that first result, so one activity can be reused for several requests in turn. The test
 * walks a text creative through its fields, impression, click and icon, then an HTML creative,
 * then no fill.
 */
package com.jalreza.nativead;

import static org.junit.Assert.assertArrayEquals;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdstirNativeAdTest {
	private StandIn server;
	private final List<Object> results = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		server = new StandIn();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private Object getAd(Activity activity) {
		results.clear();
		AdstirNativeAd ad = new AdstirNativeAd(activity, "MEDIA-1", 4);
		ad.setListener(new AdstirNativeAdListener() {
			public void onReceive(AdstirNativeAdResponse adResponse) {
				results.add(adResponse);
			}

			public void onFailed() {
				results.add("failed");
			}
		});
		ad.getAd();
		StandIn.await(() -> !results.isEmpty());
		return results.get(0);
	}

	@Test
	public void getsTheAdAndReportsImpressionClickAndIcon() throws Exception {
		server.reply("/nad", "{\"crtv\":{\"title\":\"Native title\",\"desc\":\"Native text\",\"cta\":\"Install\","
				+ "\"icon\":\"data:image/png;base64,AQID\",\"lp\":\"http://lp.example/\",\"rate\":4.5,"
				+ "\"imp\":[\"http://tr.adserver.example/imp?n=1\"],\"cl\":\"http://tr.adserver.example/click\"}}");
		Activity activity = StandIn.show(Activity.class, null);
		AdstirNativeAdResponse ad = (AdstirNativeAdResponse) getAd(activity);
		// The native request must name the app id and spot 4.
		String request = server.request("GET https://ad.adserver.example/nad?");
		assertTrue(request, request.contains("app_id=MEDIA-1") && request.contains("ad_spot_no=4"));
		assertEquals("Native title", ad.getTitle());
		assertEquals("Native text", ad.getDescription());
		assertEquals("Install", ad.getCta());
		assertEquals(4.5, ad.getRating(), 0);

		// impression() fetches the creative's imp URL, which the server must have recorded.
		ad.impression();
		server.request("GET http://tr.adserver.example/imp?n=1");
		// The click opens an ACTION_VIEW on the cl URL, started from the application context
		// rather than the activity.
		ad.click();
		Intent click = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, click.getAction());
		assertEquals("http://tr.adserver.example/click", click.getDataString());

		// A one-slot array lets the anonymous listener hand back the bytes. onFailed stores an
		// empty array, so the wait still ends and the byte comparison fails.
		final byte[][] icon = new byte[1][];
		ad.setOnLoadIconListener(new AdstirNativeAdResponse.AdstirLoadIconListener() {
			public void onLoad(byte[] iconbytes) {
				icon[0] = iconbytes;
			}

			public void onFailed() {
				icon[0] = new byte[0];
			}
		});
		ad.getIconAsBytes();
		StandIn.await(() -> icon[0] != null);
		assertArrayEquals(new byte[] {1, 2, 3}, icon[0]);

		// A creative with the ext_ fields. Its click is followed by idling the main looper so that
		// work the click posted runs within the test.
		server.reply("/nad", "{\"crtv\":{\"ext_h\":\"<b>ad</b>\",\"ext_cl_js\":\"c()\",\"ext_imp_js\":\"i()\"}}");
		AdstirNativeAdResponse html = (AdstirNativeAdResponse) getAd(activity);
		html.click();
		ShadowLooper.idleMainLooper();

		server.noFill("/nad");
		// With no fill, getAd's first result is the string "failed".
		assertEquals("failed", getAd(activity));
	}
}
