/*
 * Checks, under Robolectric, that an AdstirMraidView attached to an activity loads a page
 * embedding its media id, spot and the app's package name. It also checks that commands sent from
 * that page reach the view's listener in order, and that the AdMob banner custom event hands back
 * the view or reports failure.
 */
package com.jalreza.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.JsResult;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.jalreza.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdstirMraidViewTest {
	private final List<String> events = new ArrayList<String>();

	private void command(MraidWebView wv, String json) {
		shadowOf(wv).getWebChromeClient().onJsAlert(wv, "", "adstir://" + json, new JsResult(r -> { }));
	}

	@Test
	public void loadsItsPageAndAnswersThePagesCommands() {
		Activity activity = StandIn.show(Activity.class, null);
		AdstirMraidView view = new AdstirMraidView(activity, "MEDIA-1", 3, AdstirMraidView.AdSize.Size320x50,
				AdstirMraidView.NO_INTERVAL);
		view.setListener(new AdstirMraidView.Listener() {
			public void init(AdstirMraidView adView) {
				events.add("init");
			}

			public void onDismissAdScreen(AdstirMraidView adView) {
				events.add("dismiss");
			}
		});
		activity.setContentView(view);
		// The page loads only once the view is attached, so wait until a web view child exists and
		// has received its page.
		StandIn.await(() -> view.getChildCount() > 0
				&& shadowOf((MraidWebView) view.getChildAt(0)).getLastLoadDataWithBaseURL() != null);
		MraidWebView wv = (MraidWebView) view.getChildAt(0);
		String page = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("var adstir_vars = {"));
		assertTrue(page, page.contains("\"app_id\":\"MEDIA-1\""));
		assertTrue(page, page.contains("\"ad_spot\":3"));
		assertTrue(page, page.contains("\"origin\":\"" + activity.getPackageName() + "\""));

		command(wv, "{\"function\":\"init\",\"parameters\":[]}");
		command(wv, "{\"function\":\"closeWebView\",\"parameters\":[]}");
		// Commands must reach the listener in the order sent: init first, then closeWebView as
		// dismiss.
		assertEquals("[init, dismiss]", events.toString());
	}

	@Test
	public void admobBannerCustomEventGivesTheViewOrFailsOnABadParameter() {
		Activity activity = StandIn.show(Activity.class, null);
		final List<Object> results = new ArrayList<Object>();
		CustomEventBannerListener listener = new CustomEventBannerListener() {
			public void onAdLoaded(View view) {
				results.add(view);
			}

			public void onAdFailedToLoad(int errorCode) {
				results.add(errorCode);
			}
		};
		AdstirWebViewMediationAdapter adapter = new AdstirWebViewMediationAdapter();
		// The server parameter carries the media id and spot joined by a comma, here "MEDIA-1" and
		// 3.
		adapter.requestBannerAd(activity, listener, "MEDIA-1,3", new AdSize(320, 50), null, null);
		assertTrue(results.get(0) instanceof AdstirMraidView);
		adapter.requestBannerAd(activity, listener, "MEDIA-1", new AdSize(320, 50), null, null);
		// Without a spot in the parameter, the test expects onAdFailedToLoad with error code 1.
		assertEquals(1, results.get(1));
	}
}
