/*
 * Base for mediation adapters. fetch records the activity and listener before delegating to the
 * subclass, and the protected on* methods forward events only while a listener is set. Static
 * fields hold state shared by every adapter. A static store of tracking URLs lives in a private
 * file of "count<TAB>url" lines: appendTrackUrl adds lines, hitStoredTrackUrl retries and rewrites
 * them, and clearSpecifiedUrl removes one URL. Rewrites and appends share one lock.
 */
package com.jalreza.videoreward.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.common.Network;
import com.jalreza.videoreward.AdstirVideoRewardConfig;
import com.jalreza.videoreward.AdstirVideoRewardDistResponse;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class AdapterBase {
  /**
   * Guards the delete-then-rewrite of the stored URL file and each append, so that they do not
   * interleave.
   */
  private static final Object ADSTIR_REWARD_TRACK_URL_FILELOCK =
      new Object();
  protected static final String ADSTIR_REWARD_INFO_FILENAME = "adstir_reward_info.dat";
  /**
   * Each line holds a retry count and a URL separated by a tab and ends with a newline; both
   * readers split on the tab and parse the count.
   */
  protected static final String ADSTIR_REWARD_STORE_URL_FILEMAME =
      "adstir_reward_store_url.dat";
  @SuppressLint("UseSparseArrays")
  protected static HashMap<Integer, Boolean> initialized =
      new HashMap<Integer, Boolean>();
  protected static SparseArray<AdapterBase> instances = new SparseArray<AdapterBase>();
  /**
   * Static, so every adapter instance shares one value.
   */
  protected static String mediaUserId;
  protected static String adid;
  protected Activity activity;
  private AdapterListener listener;
  private Map<String, String> param = null;
  private AdstirVideoRewardDistResponse distResponse;

  public Map<String, String> getParameters() {
    return param;
  }

  public void setParameters(Map<String, String> parameters) {
    this.param = parameters;
  }

  /**
   * The listener and activity are stored first, so callbacks raised by the subclass's fetch
   * already reach the listener.
   */
  public void fetch(Activity activity, AdapterListener listener, int spot_no) {
    this.listener = listener;
    this.activity = activity;
    fetch(spot_no);
  }

  public abstract void show(int spotNo);
  public abstract void pause();
  public abstract void resume(Activity parent);
  public abstract void destroy();

  /**
   * Throws unconditionally; a subclass that declares its own static method with this signature
   * hides it.
   */
  public static void init(Activity activity,
                          ArrayList<AdstirVideoRewardConfig> configs,
                          String id) {
    throw new UnsupportedOperationException();
  }

  public abstract void fetch(int spot_no);

  /**
   * The listener is cleared before destroy runs, so any callback the subclass raises during
   * teardown is dropped.
   */
  public void destoryImple() {
    this.listener = null;
    this.destroy();
  }

  /**
   * Each forwarding method below drops the event when no listener is set, such as before fetch or
   * after destoryImple.
   */
  protected void onLoad(int spot_no) {
    if (listener != null) {
      listener.onLoad(spot_no);
    }
  }

  protected void onFailed(int spot_no) {
    if (listener != null) {
      listener.onFailed(spot_no);
    }
  }

  protected void onStart() {
    if (listener != null) {
      listener.onStart();
    }
  }

  protected void onStartFailed(int spot_no) {
    if (listener != null) {
      listener.onStartFailed(spot_no);
    }
  }
  protected void onClicked() {
    if (listener != null) {
      listener.onClicked();
    }
  }

  protected void onFinished(AdstirVideoRewardResult result) {
    if (listener != null) {
      listener.onFinished(result);
    }
  }

  protected void onClose() {
    if (listener != null) {
      listener.onClose();
    }
  }

  protected void onReward() {
    if (listener != null) {
      listener.onReward();
    }
  }

  protected void onRewardCanceled() {
    if (listener != null) {
      listener.onRewardCanceled();
    }
  }

  public String getAdId() {
    return adid;
  }

  /**
   * Writes the static field, so the value changes for every adapter, not just this one.
   */
  public void setAdId(String adid) {
    AdapterBase.adid = adid;
  }

  public AdstirVideoRewardDistResponse getDistResponse() {
    return distResponse;
  }

  public void setDistResponse(AdstirVideoRewardDistResponse distResponse) {
    this.distResponse = distResponse;
  }

  /**
   * Retries stored URLs, but only when the network is connected; otherwise the file is left
   * untouched. A missing file throws on open and is only logged. A line without a tab throws and
   * ends the pass with the file as it was. Lines with a non-numeric count, a count above 10 or a
   * non-http URL are skipped and so dropped at the rewrite.
   */
  public static void hitStoredTrackUrl(Context context) {
    if (!Network.isConnected(context)) {
      return;
    }
    FileInputStream fis = null;
    BufferedReader br;
    StringBuilder fails = new StringBuilder();
    try {
      fis = context.openFileInput(ADSTIR_REWARD_STORE_URL_FILEMAME);
      br = new BufferedReader(new InputStreamReader(fis));
      String userAgent = Http.getUA(context);
      String temp = "";
      String url = "";
      int count = 0;
      while ((temp = br.readLine()) != null) {
        String[] datas = temp.split("\t");
        url = datas[1];
        try {
          count = Integer.parseInt(datas[0]);
        } catch (NumberFormatException e) {
          continue;
        }
        // The count is compared before it is incremented. A line "3<TAB>url" is sent because 3 <=
        // 10; if the send fails, it is stored back as "4<TAB>url". A line stored with 11 is never
        // sent and is not kept.
        if (count++ <= 10 && url.startsWith("http")) {
          Log.d("Hit stored URL -> " + url);
          String res = Http.getHttp(url,
                                    10,
                                    userAgent);
          // A null reply counts as a failure, and only failures are written back.
          if (res == null) {
            fails.append(count);
            fails.append("\t");
            fails.append(url);
            fails.append("\n");
          }
        }
      }
      // Reading and sending happen outside the lock, and lines appended meanwhile are read and
      // sent too; the rewrite is locked and keeps the lines appended after the last read.
      synchronized (ADSTIR_REWARD_TRACK_URL_FILELOCK) {
        while ((temp = br.readLine()) != null) {
          fails.append(temp);
          fails.append("\n");
        }
        if (fails.length() > 0) {
          Log.d("Retry URLs --> " + fails.toString());
          // Delete followed by append rebuilds the file from the failures alone. appendTrackUrl
          // takes the same lock again, which Java monitors allow on the same thread.
          clearStoredTrackUrl(context);
          appendTrackUrl(context, fails.toString());
        } else {
          // Nothing failed, so the file is removed entirely.
          clearStoredTrackUrl(context);
        }
      }
    } catch (Exception e) {
      Log.d(e);
    } finally {
      try {
        if (fis != null) {
          fis.close();
        }
      } catch (Exception e) {
        Log.d(e);
      }
    }
  }

  /**
   * deleteFile returns false when the file does not exist; that outcome is only logged.
   */
  private static void clearStoredTrackUrl(Context context) {
    boolean result = context.deleteFile(ADSTIR_REWARD_STORE_URL_FILEMAME);
    if (result) {
      Log.d("Succeed to Clear File.");
    } else {
      Log.d("Failed to Clear File.");
    }
  }

  /**
   * Writes the text exactly as given, adding no newline, so callers must pass complete
   * "count<TAB>url\n" lines. Append mode creates the file if it is absent.
   */
  protected static void appendTrackUrl(Context context, String url) {
    FileOutputStream fos = null;
    PrintWriter pw = null;
    try {
      synchronized (ADSTIR_REWARD_TRACK_URL_FILELOCK) {
        fos = context.openFileOutput(ADSTIR_REWARD_STORE_URL_FILEMAME,
                                     Context.MODE_PRIVATE | Context.MODE_APPEND);
        Log.d("appendURL url = " + url);
        pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
        pw.print(url);
        pw.flush();
      }
    } catch (Exception e) {
      Log.d(e);
    } finally {
      try {
        if (fos != null) {
          fos.close();
        }
        if (pw != null) {
          pw.close();
        }
      } catch (Exception e) {
        Log.d(e);
      }
    }
  }

  /**
   * Rewrites the store without the lines whose URL equals surl exactly, keeping the other counts
   * unchanged. Lines with a non-numeric count or a non-http URL are dropped too. Reading takes no
   * lock; only the delete and rewrite do. No network check is made.
   */
  protected static void clearSpecifiedUrl(Context context, String surl) {
    FileInputStream fis = null;
    BufferedReader br;
    StringBuilder save = new StringBuilder();
    try {
      fis = context.openFileInput(ADSTIR_REWARD_STORE_URL_FILEMAME);
      br = new BufferedReader(new InputStreamReader(fis));
      String temp = "";
      String url = "";
      int count = 0;
      while ((temp = br.readLine()) != null) {
        Log.d("clearSpecifiedUrl:" + temp);
        String[] datas = temp.split("\t");
        url = datas[1];
        try {
          count = Integer.parseInt(datas[0]);
        } catch (NumberFormatException e) {
          continue;
        }
        if (!url.equals(surl) && url.startsWith("http")) {
          save.append(count);
          save.append("\t");
          save.append(url);
          save.append("\n");
        } else {
          Log.d("Delete url -> " + url);
        }
      }
      // If no lines remain, the file is deleted rather than left empty.
      if (save.length() > 0) {
        Log.d("Update URLs --> " + save.toString());
        synchronized (ADSTIR_REWARD_TRACK_URL_FILELOCK) {
          clearStoredTrackUrl(context);
          appendTrackUrl(context, save.toString());
        }
      } else {
        clearStoredTrackUrl(context);
      }
    } catch (Exception e) {
      Log.d(e);
    } finally {
      try {
        if (fis != null) {
          fis.close();
        }
      } catch (Exception e) {
        Log.d(e);
      }
    }
  }

}
