/*
 * Loads an incentivized video into the local cache, then plays it in AdstirFullscreenActivity and
 * passes that activity's progress back to a listener. load hands the media URL to
 * AdstirVideoCache, whose callbacks set cacheCompleted and store the local path in the video. Then
 * show sends the video in an intent, tagged with this object's toString. The constructor registers
 * a receiver for ADSTIR_INCENTIVIZED_VIDEO_ACTION broadcasts, which keeps only those carrying the
 * same tag and maps each action to a listener call. The order of calls is: construct, set the
 * listener, load, wait for onFetched, show, and finally destroy to unregister.
 */
package com.jalreza.videoincentive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalreza.common.Log;

public class AdstirIncentivizedVideoAd implements AdstirVideoCacheListener {

  protected static final String ADSTIR_INCENTIVIZED_VIDEO_ACTION = "ADSTIR_INCENTIVIZED_VIDEO_ACTION";
  protected static final String INCENTIVIZED_VIDEO_ACTION_RESULT = "INCENTIVIZED_VIDEO_ACTION_RESULT";
  protected static final String THIS_CLASS_ID = "THIS_CLASS_ID";
  protected static final String MEDIA_ID = "MEDIA_ID";
  protected static final String SPOT_NO = "SPOT_NO";

  protected enum IncentivizedVideoAction {
    /**
     * Sent as a serializable extra under the ADSTIR_INCENTIVIZED_VIDEO_ACTION key. DESTORY is the
     * only action that also changes this object's state.
     */
    STARTED, COMPLETED, SHOW, HIDE, INCENTIVIZED, DESTORY;
  }

  private Activity activity;
  private AdstirIncentivizedVideoAdListener adstirIncentivizedVideoAdListener;
  private boolean isRegistered = false;
  /**
   * Blocks a second load until the cache callback arrives.
   */
  private boolean isDownloading = false;
  private boolean cacheCompleted = false;

  private static String userIdentifier;

  private AdstirVideo video;

  /**
   * Set by show and cleared only by a DESTORY broadcast or by a failed activity start, so it
   * blocks repeated show calls while the ad is open.
   */
  private boolean isRunning = false;
  private String mediaId;

  private int spotNo;


  /**
   * Static, so one value is shared by every instance.
   */
  public static void setUserIdentifier(String userIdentifier) {
    AdstirIncentivizedVideoAd.userIdentifier = userIdentifier;
  }

  public static String getUserIdentifier() {
    return AdstirIncentivizedVideoAd.userIdentifier;
  }

  /**
   * Field initializers run before this body, so broadcastReceiver already exists when it is
   * registered here.
   */
  public AdstirIncentivizedVideoAd(final Activity activity, final String mediaId, final int spotNo) {
    Log.d("Construct AdstirIncentivizedVideoAd");
    // Create new AdstirIncentivizedVideoAd
    this.activity = activity;
    this.mediaId = mediaId;
    this.spotNo = spotNo;
    // Register BroadcastReceiver
    if (isRegistered == false) {
      Log.d("Register the Broadcastreceiver.");
      IntentFilter filter = new IntentFilter();
      filter.addAction(ADSTIR_INCENTIVIZED_VIDEO_ACTION);
      // On API 33 and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
      // Older versions use the two-argument overload.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activity.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        activity.registerReceiver(broadcastReceiver, filter);
      }
      isRegistered = true;
    }
  }

  /**
   * A call made while a download is running is dropped, not queued, and the video given to it is
   * ignored.
   */
  public void load(final AdstirVideo video) {
    // Check if it is downloading
    if (isDownloading) {
      return;
    }
    isDownloading = true;
    // The new video can't be shown until its own file is cached.
    cacheCompleted = false;
    // Start to load
    this.video = video;
    // The result comes back later through cacheCompleted or cacheFailed, posted by
    // AdstirVideoCache's Handler.
    AdstirVideoCache.cache(this.activity, video.getMediaUrl(), this);
  }

  public void show() {
    // Returns without any listener call when the file isn't cached yet or an ad is already
    // showing.
    if (!cacheCompleted || isRunning) {
      Log.d("Cache is not completed.");
      return;
    }
    // Set before startActivity so that a second show cannot start another activity while this one
    // launches.
    isRunning = true;
    try {
      // create intent
      Intent intent = new Intent(activity.getApplicationContext(), AdstirFullscreenActivity.class);

      // set the media events
      AdstirMediaEventList mediaEvents = video.getMediaEvents();
      if (mediaEvents != null) {
        // Builds the name lists before the video is serialized, so has() works on the copy the
        // fullscreen activity receives.
        video.getMediaEvents().updateBelongs();
      }
      // set the card events
      AdstirCardEventList cardEvents = video.getCardEvents();
      if (cardEvents != null) {
        video.getCardEvents().updateBelongs();
      }
      // put the video
      intent.putExtra(AdstirVideo.ADSTIR_VIDEO, video);
      // put the classname
      intent.putExtra(THIS_CLASS_ID, this.toString());
      // put the media id
      intent.putExtra(MEDIA_ID, mediaId);
      // put the spot no
      intent.putExtra(SPOT_NO, spotNo);
      // Open the new Activity
      activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // Cleared so a later show can try again once the manifest declares the activity.
      isRunning = false;
      Log.e("There has no definition of AdstirFullscreenActivity. Please update the AndroidManifest.xml.");
      Log.e(e);
    }

  }
  public void destroy() {
    // The flag makes a second destroy do nothing. After this call no more broadcasts arrive, so
    // isRunning is no longer reset by DESTORY.
    if (isRegistered) {
      Log.d("Unregister the Broadcastreceiver.");
      activity.unregisterReceiver(broadcastReceiver);
      isRegistered = false;
    }
  }

  public void setAdstirIncentivizedVideoAdListener(AdstirIncentivizedVideoAdListener adstirIncentivizedVideoAdListener) {
    this.adstirIncentivizedVideoAdListener = adstirIncentivizedVideoAdListener;
  }

  /** Process the intent receiver */
  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

    // Drops broadcasts whose THIS_CLASS_ID differs from this instance's toString, then sends the
    // serialized action to the matching listener method.
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d("Action Received: " + ADSTIR_INCENTIVIZED_VIDEO_ACTION);
      if (intent.getAction().equals(ADSTIR_INCENTIVIZED_VIDEO_ACTION)) {
        String classId = intent.getStringExtra(THIS_CLASS_ID);
        if (AdstirIncentivizedVideoAd.this.toString().equals(classId)) {
          Log.d("Class is matched: " + classId);
          IncentivizedVideoAction action = (IncentivizedVideoAction) intent.getSerializableExtra(ADSTIR_INCENTIVIZED_VIDEO_ACTION);
          Log.d("Intent Received: " + action.toString());
          // With no listener set, events are dropped; DESTORY still clears isRunning.
          if (action == IncentivizedVideoAction.DESTORY) {
            isRunning = false;
          }
          if (adstirIncentivizedVideoAdListener != null) {
            if (action == IncentivizedVideoAction.STARTED) {
              adstirIncentivizedVideoAdListener.onVideoStarted();
            }
            else if (action == IncentivizedVideoAction.COMPLETED) {
              adstirIncentivizedVideoAdListener.onVideoCompleted();
            }
            else if (action == IncentivizedVideoAction.SHOW) {
              adstirIncentivizedVideoAdListener.onShow();
            }
            else if (action == IncentivizedVideoAction.HIDE) {
              adstirIncentivizedVideoAdListener.onHide();
            }
            else if (action == IncentivizedVideoAction.INCENTIVIZED) {
              // A missing result extra counts as false.
              boolean success = intent.getBooleanExtra(INCENTIVIZED_VIDEO_ACTION_RESULT, false);
              adstirIncentivizedVideoAdListener.onIncentivized(success);
              Log.d("Incentivized: " + success);
            }
            else if (action == IncentivizedVideoAction.DESTORY) {
              adstirIncentivizedVideoAdListener.onClose();
            }
          }
        } else {
          Log.d("Class is not matched: " + AdstirIncentivizedVideoAd.this.toString() + ":" + classId);
        }
      }
    }
  };
  /**
   * Stores the local path in the video, so the intent built by show carries the cached file, and
   * marks the ad ready to show.
   */
  @Override
  public void cacheCompleted(String path) {
    isDownloading = false;
    cacheCompleted = true;
    Log.d("cacheCompleted:" + path);
    video.setMediaFile(path);
    if (adstirIncentivizedVideoAdListener != null) {
      adstirIncentivizedVideoAdListener.onFetched(this);
    }
  }
  /**
   * The cached file is deleted and the error reported only when a listener is set. isDownloading
   * is cleared either way, so load can be called again.
   */
  @Override
  public void cacheFailed(AdstirVideoIncentivizedError error) {
    isDownloading = false;
    if (adstirIncentivizedVideoAdListener != null) {
      Log.d("Failed to cache. Delete cache");
      AdstirVideoCache.deleteFile(activity,video.getMediaUrl() );
      adstirIncentivizedVideoAdListener.onFetchedFailed(error);
    }
  }

}
