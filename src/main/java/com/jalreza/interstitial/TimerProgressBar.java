/*
 * ProgressBar that keeps a reference to its KurukuruTimerView and, on construction, sets
 * wrap-content FrameLayout params with centre gravity, so it sits in the middle of a FrameLayout
 * parent.
 */
package com.jalreza.interstitial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.jalreza.interstitial.AdstirInterstitialActivity.KurukuruTimerView;

class TimerProgressBar extends ProgressBar {
	final KurukuruTimerView timerView;

	TimerProgressBar(KurukuruTimerView timerView, Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.timerView = timerView;

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		setLayoutParams(params);
	}
}
