package com.jalreza.videoincentive;

import android.content.Context;
import android.os.Handler;

import com.jalreza.common.Log;
import com.jalreza.common.Sha1;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads media into a private cache directory named by the URL's SHA-1 and reports back to the
 * listener given with each call.
 */
public class AdstirVideoCache {
  private static final String cacheDirName = "adstir_video_insentive_cache";
  private static AdstirVideoCacheListener adstirVideoCacheListener;
  /**
   * Created on the loading thread, so callbacks run on the thread that first loads this class,
   * normally the main thread.
   */
  private static Handler handler = new Handler();

  public static AdstirVideoCacheListener getAdstirVideoCacheListener() {
    return adstirVideoCacheListener;
  }

  public static void setAdstirVideoCacheListener(AdstirVideoCacheListener adstirVideoCacheListener) {
    AdstirVideoCache.adstirVideoCacheListener = adstirVideoCacheListener;
  }

  public static void cache(final Context context, final String mediaUrl, final AdstirVideoCacheListener listener) {
    // The static listener is only the last one set; each call's callbacks go to its own listener.
    AdstirVideoCache.setAdstirVideoCacheListener(listener);
    /** Download the file in another thread */
    new Thread(new Runnable() {
      @Override
      public void run() {
        InputStream is = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        URL url = null;
        File file = null;
        File complete = null;
        try {
          String filename = getFilename(mediaUrl);
          // Each download writes its own temp file, so overlapping calls for one URL don't share it.
          String tmpFilename = filename + "." + Thread.currentThread().getId() + ".tmp";
          File cacheDir = getCachePath(context);
          // Check if the file is already downloading or downloaded.
          try {
            file = new File(cacheDir, tmpFilename);
            Log.d("file:" + cacheDir.toString());
            // If there is a tmp file, delete it and create new one
            if (file.exists()) {
              file.delete();
            }
            // If there is already a file, return its path
            File cachedfile = new File(cacheDir, filename);
            Log.d("file:" + cachedfile.toString());
            // A file under the final name exists only after a completed rename, so it is returned
            // without downloading again.
            if (cachedfile.exists()) {
              sendSuccess(listener, cachedfile.toString());
              return;
            }
            url = new URL(mediaUrl);
          } catch (Exception e) {
            Log.e(e);
            sendFailure(listener, AdstirVideoIncentivizedError.INTERNAL_ERROR);
            return;
          }

          // Open the connection
          try {
            is = url.openStream();
            bis = new BufferedInputStream(is);
          } catch (IOException e) {
            Log.e(e);
            sendFailure(listener, AdstirVideoIncentivizedError.NETWORK_ERROR);
            return;
          }
          fos = new FileOutputStream(file);
          bos = new BufferedOutputStream(fos);
          // Start to download from the server
          byte buf[] = new byte[256];
          int len = 0;
          while ((len = bis.read(buf)) != -1) {
            bos.write(buf, 0, len);
          }
          bos.flush();

          // Rename the file
          complete = new File(cacheDir, filename);
          // Writing to .tmp and renaming keeps half-written files from ever appearing under the
          // final name; a failed rename is a failure.
          if (!file.renameTo(complete)) {
            throw new IOException("Failed to rename " + file);
          }
        } catch (Exception e) {
          Log.e(e);
          // Delete the temporary file
          try {
            if (file != null) {
              if (file.exists()) {
                file.delete();
              }
            }
          } catch (Exception e1) {
            Log.e(e1);
            //Intentionally ignore if some error happens
          }
          sendFailure(listener, AdstirVideoIncentivizedError.INTERNAL_ERROR);
          return;
        } finally {
          // Streams are closed here whether the download succeeded or failed.
          try {
            if (is != null) {
              is.close();
              is = null;
            }
            if (bis != null) {
              bis.close();
              bis = null;
            }
            if (fos != null) {
              fos.close();
              fos = null;
            }
            if (bos != null) {
              bos.close();
              bos = null;
            }
          } catch (Exception e) {
            Log.e(e);
            //Intentionally ignore if some error happens
          }
        }

        // Send file path
        sendSuccess(listener, complete.getAbsolutePath());
      }
    }).start();
  }


  private static void sendFailure(final AdstirVideoCacheListener listener, final AdstirVideoIncentivizedError error) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.cacheFailed(error);
        }
      }
    });
  }

  private static void sendSuccess(final AdstirVideoCacheListener listener, final String path) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.cacheCompleted(path);
        }
      }
    });
  }


  /**
   * The SHA-1 of the URL gives a stable file name, so the same URL always maps to the same cache
   * entry.
   */
  protected static String getFilename(String mediaUrl) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    return Sha1.generate(mediaUrl);
  }


  protected static File getCachePath(final Context context) {
    File cacheDir = null;
    cacheDir = context.getCacheDir();
    // Falls back to external cache; if both are null, the next line throws.
    if(cacheDir == null) {
      cacheDir = context.getExternalCacheDir();
    }
    Log.d("cachePath:" + cacheDir.toString());
    String cachePath = cacheDir.getAbsolutePath() + "/" + cacheDirName;
    Log.d("cachePath:" + cachePath);
    File path = new File(cachePath);
    // The mkdir result is ignored; the folder may already exist.
    path.mkdir();
    return path;
  }

  /**
   * True only when every entry was deleted; an empty folder counts as success. listFiles returns
   * null if the folder is missing, which throws here.
   */
  public static boolean deleteAll(Context context){
    int success = 0;
    File[] files = getCachePath(context).listFiles();
    int len = files.length;
    for(int i = 0; i < len ;i++){
      if(files[i].delete()){
        success++;
      }
    }
    if(success == len){
      return true;
    }else{
      return false;
    }
  }
  /**
   * Returns false when the file is missing or its name cannot be computed.
   */
  protected static boolean deleteFile(Context context, String mediaUrl){
    try {
      File cacheDir = getCachePath(context);
      File file = new File(cacheDir, getFilename(mediaUrl));
      return file.delete();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Checks only the final name, so an in-progress .tmp download counts as not cached.
   */
  public static boolean isCached(Context context, String mediaUrl){
    try {
      File cacheDir = getCachePath(context);
      File file = new File(cacheDir, getFilename(mediaUrl));
      return file.exists();
    } catch (Exception e) {
      return false;
    }
  }
}
