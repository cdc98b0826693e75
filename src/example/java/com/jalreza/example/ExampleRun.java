/*
 * Runs until both the reward video has closed or failed and the icon's WebView has been given
 * HTML, or until 60 s of wall time pass, then prints which of the two happened. Each 10 ms round
 * advances the main looper's clock, checks the icon, and plays any activity the app has just
 * started. A started activity is built from the class named in its intent and stepped until it
 * finishes itself.
 */
package com.jalreza.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Android host of the example: Robolectric starts ExampleActivity, shows its window, runs its
 * main looper, and plays the video screen that the library starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		// Every media source reports a length of 3000 ms, so a played video completes once the
		// looper clock has advanced that far.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// Tells the view root that the app is visible, which the hosted window is otherwise not
		// told.
		app.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		boolean iconShown = false;
		long end = System.currentTimeMillis() + 60000;
		while (!(app.closed && iconShown) && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
			// The icon's first child is expected to be a frame whose own first child becomes a
			// WebView once the ad has loaded.
			ViewGroup frame = (ViewGroup) app.icon.getChildAt(0);
			if (!iconShown && frame.getChildCount() > 0 && frame.getChildAt(0) instanceof WebView
					&& shadowOf((WebView) frame.getChildAt(0)).getLastLoadDataWithBaseURL() != null) {
				iconShown = true;
				String html = shadowOf((WebView) frame.getChildAt(0)).getLastLoadDataWithBaseURL().data;
				// Prints the text between the opening div and the script; the +11 skips the 11
				// characters of "<body><div>".
				System.out.println("icon ad shows: " + html.substring(html.indexOf("<body><div>") + 11, html.indexOf("</div><script>")));
			}
			// Each started activity is taken from the queue once and played to its end before
			// polling resumes.
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				play(started);
			}
		}
		System.out.println(app.closed && iconShown ? "example done" : "example timed out");
	}

	private void play(Intent intent) throws Exception {
		ActivityController<?> screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent).setup();
		// Stepping the looper also advances the media player's clock, so the video reaches its end
		// and the screen finishes.
		while (!screen.get().isFinishing()) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		screen.pause().stop().destroy();
	}
}
