/*
 * Reads the video, class id, media id and spot number from the starting intent and prepares a
 * MediaPlayer on a full-screen surface. Playback starts once the player is prepared and the
 * activity is resumed, whichever comes second. A 200 ms tick then checks quartiles and progress
 * offsets while the video plays. Every lifecycle and playback step is broadcast within the
 * package, tagged with the class id. The incentivized result is sent once: true on completion,
 * false on back, on a playback error or on a failed setup.
 */
package com.jalreza.videoincentive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAd.IncentivizedVideoAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the cached video of an AdstirIncentivizedVideoAd full screen, once, hits its tracking URLs
 * and tells the ad through broadcasts; after a full play it shows the companion card, if any.
 */
public class AdstirFullscreenActivity extends Activity implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SurfaceHolder.Callback {
  /**
   * Seconds for each tracking request, since Http multiplies the timeout by 1000.
   */
  private static final int TIMEOUT = 10;
  private static final int TICK = 200; // ms

  private AdstirVideo video;
  private String classId;
  private String mediaId;
  private int spotNo;
  private String ua;

  private MediaPlayer player;
  private FrameLayout layout;
  private TextView sound;
  private final Handler handler = new Handler();
  /**
   * Filled once in onCreate from the PROGRESS media events; each entry holds its offset in seconds
   * and an executed flag, so it fires only once.
   */
  private final ArrayList<AdstirProgressEvent> progressEvents = new ArrayList<AdstirProgressEvent>();
  /** FIRST_QUARTILE, MID_POINT and THIRD_QUARTILE, each hit once. */
  private final boolean[] quartiles = new boolean[3];
  /**
   * prepared and resumed together gate play(); started tells the first start from later ones;
   * paused marks a lifecycle pause so the next start hits RESUME; finished stops further playback
   * and keeps the result to a single send.
   */
  private boolean prepared = false;
  private boolean started = false;
  private boolean paused = false;
  private boolean resumed = false;
  private boolean finished = false;
  private boolean muted = false;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      // Stops rescheduling once the player is released or no longer playing, so a pause ends the
      // loop until play() posts it again.
      if (player == null || !player.isPlaying()) {
        return;
      }
      track(player.getCurrentPosition(), player.getDuration());
      handler.postDelayed(this, TICK);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    Intent intent = getIntent();
    video = (AdstirVideo) intent.getSerializableExtra(AdstirVideo.ADSTIR_VIDEO);
    classId = intent.getStringExtra(AdstirIncentivizedVideoAd.THIS_CLASS_ID);
    mediaId = intent.getStringExtra(AdstirIncentivizedVideoAd.MEDIA_ID);
    spotNo = intent.getIntExtra(AdstirIncentivizedVideoAd.SPOT_NO, 0);
    // The user agent is read once here and used for every tracking request.
    ua = Http.getUA(this);

    layout = new FrameLayout(this);
    layout.setBackgroundColor(Color.BLACK);
    SurfaceView surface = new SurfaceView(this);
    // The callback gives the player its display whenever the surface exists, which may come before
    // or after prepare.
    surface.getHolder().addCallback(this);
    layout.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    sound = control("Sound off", Gravity.TOP | Gravity.RIGHT);
    sound.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setMuted(!muted);
      }
    });
    setContentView(layout);

    AdstirMediaEventList events = video == null ? null : video.getMediaEvents();
    if (events != null && events.has(MediaTrackEvent.PROGRESS)) {
      for (AdstirMediaEvent e : events.get(MediaTrackEvent.PROGRESS)) {
        AdstirProgressEvent p = new AdstirProgressEvent();
        // The offset is read from the event's params as an Integer number of seconds; track()
        // multiplies it by 1000.
        p.setSecond((Integer) e.getParams().get("offset"));
        p.setEvent(e);
        progressEvents.add(p);
      }
    }

    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      player.setDataSource(video.getMediaFile());
      // prepareAsync returns at once; onPrepared or onError decides what happens next.
      player.prepareAsync();
    } catch (Exception e) {
      Log.e(e);
      // A data source that can't be set ends the screen with a false result before any playback.
      fail();
    }
  }

  private TextView control(String word, int gravity) {
    TextView v = new TextView(this);
    v.setText(word);
    v.setTextColor(Color.WHITE);
    v.setBackgroundColor(Color.DKGRAY);
    v.setPadding(24, 12, 24, 12);
    // Each control is laid over the video in the frame, so layout must exist before this is
    // called.
    layout.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    return v;
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    // SHOW is sent on every resume, not just the first.
    send(IncentivizedVideoAction.SHOW);
    // Covers a prepare that finished while the activity was not resumed; a finished video is never
    // restarted.
    if (prepared && !finished) {
      play();
    }
  }

  @Override
  protected void onPause() {
    resumed = false;
    // Only a pause that actually stops playback marks paused and hits PAUSE, so the following
    // start hits RESUME.
    if (player != null && player.isPlaying()) {
      player.pause();
      paused = true;
      hitMedia(MediaTrackEvent.PAUSE);
    }
    send(IncentivizedVideoAction.HIDE);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // The pending tick is removed before the player is released and set to null.
    handler.removeCallbacks(tick);
    if (player != null) {
      player.release();
      player = null;
    }
    send(IncentivizedVideoAction.DESTORY);
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Leaving before completion sends a false result once; after completion the result has already
    // been sent.
    if (!finished) {
      finished = true;
      send(IncentivizedVideoAction.INCENTIVIZED, false);
    }
    finish();
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    // Matches the check in onResume: whichever of prepare and resume comes second starts playback.
    if (resumed && !finished) {
      play();
    }
  }

  private void play() {
    player.start();
    // Only the first start sends STARTED and hits the impression and START URLs; a start after a
    // pause hits RESUME instead.
    if (!started) {
      started = true;
      send(IncentivizedVideoAction.STARTED);
      hit(video.getImplessionUrls());
      hitMedia(MediaTrackEvent.START);
    } else if (paused) {
      hitMedia(MediaTrackEvent.RESUME);
    }
    paused = false;
    // Removing before posting keeps a single tick loop even when play() runs twice.
    handler.removeCallbacks(tick);
    handler.post(tick);
  }

  /** Hits each quartile and progress offset that the position has passed. */
  private void track(int position, int duration) {
    MediaTrackEvent[] names = {MediaTrackEvent.FIRST_QUARTILE, MediaTrackEvent.MID_POINT,
        MediaTrackEvent.THIRD_QUARTILE};
    for (int i = 0; i < quartiles.length; i++) {
      // The long cast keeps duration*(i+1) from overflowing an int; for a 4000 ms video the
      // quartiles fire at 1000, 2000 and 3000 ms, and a duration of zero or less fires none.
      if (!quartiles[i] && duration > 0 && position >= (long) duration * (i + 1) / 4) {
        quartiles[i] = true;
        hitMedia(names[i]);
      }
    }
    for (AdstirProgressEvent p : progressEvents) {
      // An offset of 2 s fires once the position reaches 2000 ms.
      if (!p.isExecuted() && position >= p.getSecond() * 1000L) {
        p.setExecuted(true);
        hit(p.getEvent().getUrls());
      }
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    handler.removeCallbacks(tick);
    int duration = mp.getDuration();
    // Tracking with at least the full duration fires any quartile or offset up to the end that the
    // last tick missed.
    track(Math.max(duration, mp.getCurrentPosition()), duration);
    // finished is set before the result goes out, so a later back press or error sends no second
    // result.
    finished = true;
    hitMedia(MediaTrackEvent.COMPLETED);
    send(IncentivizedVideoAction.COMPLETED);
    send(IncentivizedVideoAction.INCENTIVIZED, true);
    // With a companion the screen stays open on the card; without one it closes at once.
    if (video.hasCompanion()) {
      showCard();
    } else {
      finish();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    Log.e("AdstirFullscreenActivity playback error " + what + "," + extra);
    fail();
    // Returning true marks the error as handled, so the player does not also call onCompletion.
    return true;
  }

  private void fail() {
    // The error URLs are hit on every failure, even after a result has been sent.
    hit(video.getErrorUrls());
    if (!finished) {
      finished = true;
      send(IncentivizedVideoAction.INCENTIVIZED, false);
    }
    finish();
  }

  private void setMuted(boolean mute) {
    muted = mute;
    float volume = mute ? 0f : 1f;
    // Both channels get the same volume, 0 or 1.
    player.setVolume(volume, volume);
    // The label names what the next tap will do.
    sound.setText(mute ? "Sound on" : "Sound off");
    hitMedia(mute ? MediaTrackEvent.MUTED : MediaTrackEvent.UNMUTED);
  }

  private void showCard() {
    // Clears the surface and the sound control so that the card fills the screen.
    layout.removeAllViews();
    WebView card = new WebView(this);
    card.getSettings().setJavaScriptEnabled(true);
    card.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any navigation the card attempts counts as a click and is opened outside the app;
        // returning true keeps the WebView from loading it.
        hitCard(CardTrackEvent.CLICK);
        try {
          com.jalreza.common.Intent.send(getApplicationContext(), Intent.ACTION_VIEW, url, null,
              mediaId, spotNo);
        } catch (Exception e) {
          // A URL that nothing can open is only logged, and the card stays up.
          Log.e(e);
        }
        return true;
      }
    });
    layout.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    // The companion is either a URL to load or inline HTML loaded with no base URL.
    if (video.isCompanionUrl()) {
      card.loadUrl(video.getCompanionUrl());
    } else {
      card.loadDataWithBaseURL(null, video.getCompanionHTML(), "text/html", "UTF-8", null);
    }
    hitCard(CardTrackEvent.CREATIVE_VIEW);
    // The close control is added after the card, so it sits on top of it.
    control("Close", Gravity.TOP | Gravity.RIGHT).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  private void hitMedia(MediaTrackEvent name) {
    AdstirMediaEventList events = video.getMediaEvents();
    if (events != null && events.has(name)) {
      hit(events.getOne(name).getUrls());
    }
  }

  private void hitCard(CardTrackEvent name) {
    AdstirCardEventList events = video.getCardEvents();
    if (events != null && events.has(name)) {
      hit(events.getOne(name).getUrls());
    }
  }

  private void hit(List<String> urls) {
    // The URLs are copied before the thread starts, so later changes to the caller's list do not
    // affect the requests.
    final ArrayList<String> list = new ArrayList<String>(urls);
    new Thread(new Runnable() {
      @Override
      public void run() {
        for (String url : list) {
          // Each call makes a new thread that requests the URLs one after another; reply bodies
          // and failures are ignored.
          Http.getHttp(url, TIMEOUT, ua);
        }
      }
    }).start();
  }

  private void send(IncentivizedVideoAction action) {
    send(action, null);
  }

  private void send(IncentivizedVideoAction action, Boolean result) {
    Intent intent = new Intent(AdstirIncentivizedVideoAd.ADSTIR_INCENTIVIZED_VIDEO_ACTION);
    // The broadcast is limited to this app's package and tagged with the class id from the
    // starting intent.
    intent.setPackage(getPackageName());
    intent.putExtra(AdstirIncentivizedVideoAd.THIS_CLASS_ID, classId);
    intent.putExtra(AdstirIncentivizedVideoAd.ADSTIR_INCENTIVIZED_VIDEO_ACTION, action);
    // Only the INCENTIVIZED sends pass a result; every other action leaves the extra out.
    if (result != null) {
      intent.putExtra(AdstirIncentivizedVideoAd.INCENTIVIZED_VIDEO_ACTION_RESULT, result.booleanValue());
    }
    sendBroadcast(intent);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    if (player != null) {
      // Attaching the surface whenever it exists is enough, whether the player is prepared yet or
      // not.
      player.setDisplay(holder);
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    if (player != null) {
      // The display is detached when the surface goes, so the player holds no surface that no
      // longer exists.
      player.setDisplay(null);
    }
  }
}
