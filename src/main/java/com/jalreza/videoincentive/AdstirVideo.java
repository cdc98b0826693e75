/*
 * Serializable ad description that travels as an intent extra from AdstirIncentivizedVideoAd.show.
 * It holds the remote media URL, the local file path filled in after caching, companion content,
 * impression and error URLs, and the media and card event lists.
 */
package com.jalreza.videoincentive;

import java.io.Serializable;
import java.util.ArrayList;

public class AdstirVideo implements Serializable {
  public final static String ADSTIR_VIDEO = "ADSTIR_VIDEO";
  public final static String ADSTIR_MP_MESSAGE = "ADSTIR_MEDIA_PLAYER_MESSAGE";
  public final static String ADSTIR_MP_ACTION = "ADSTIR_MEDIA_PLAYER_ACTION";
  private static final long serialVersionUID = 3245888896358180821L;
  /**
   * The key for the cache: AdstirVideoCache hashes it into the file name, and deleteFile uses it
   * to remove the file.
   */
  private String mediaUrl;
  private String companionUrl;
  /**
   * Null until cacheCompleted stores the path of the downloaded file.
   */
  private String mediaFile;
  private String companionHTML;
  /**
   * Starts null, unlike the URL lists, so callers must check it before use, as show does.
   */
  private AdstirMediaEventList mediaEvents;
  private ArrayList<String> implessionUrls = new ArrayList<String>();
  private ArrayList<String> errorUrls = new ArrayList<String>();
  private AdstirCardEventList cardEvents;

  public String getMediaFile() {
    return mediaFile;
  }
  public void setMediaFile(String mediaFile) {
    this.mediaFile = mediaFile;
  }
  public String getCompanionUrl() {
    return companionUrl;
  }
  public void setCompanionUrl(String companionUrl) {
    this.companionUrl = companionUrl;
  }


  public String getMediaUrl() {
    return mediaUrl;
  }
  public void setMediaUrl(String mediaUrl) {
    this.mediaUrl = mediaUrl;
  }
  public AdstirMediaEventList getMediaEvents() {
    return mediaEvents;
  }
  public void setMediaEvents(AdstirMediaEventList mediaEvents) {
    this.mediaEvents = mediaEvents;
  }

  public ArrayList<String> getImplessionUrls() {
    return implessionUrls;
  }
  public void addImplessionUrl(String implessionUrl) {
    this.implessionUrls.add(implessionUrl);
  }
  public ArrayList<String> getErrorUrls() {
    return errorUrls;
  }
  /**
   * Appends to errorUrls, so earlier values stay in the list.
   */
  public void setErrorUrl(String errorUrl) {
    this.errorUrls.add(errorUrl);
  }
  /**
   * @return the cardEvents
   */
  public AdstirCardEventList getCardEvents() {
    return cardEvents;
  }
  /**
   * @param cardEvents the cardEvents to set
   */
  public void setCardEvents(AdstirCardEventList cardEvents) {
    this.cardEvents = cardEvents;
  }
  public String getCompanionHTML() {
    return companionHTML;
  }
  public void setCompanionHTML(String companionHTML) {
    this.companionHTML = companionHTML;
  }
  /**
   * True whenever companionUrl is set, even if companionHTML is set too.
   */
  public boolean isCompanionUrl() {
    if (companionUrl != null) {
      return true;
    }
    return false;
  }
  /**
   * False only when both companionUrl and companionHTML are null.
   */
  public boolean hasCompanion() {
    if ((companionUrl == null) && (companionHTML == null)) {
      return false;
    }
    return true;
  }


}
