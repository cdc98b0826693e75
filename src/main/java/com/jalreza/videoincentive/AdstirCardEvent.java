/*
 * A serializable card tracking event that pairs a CardTrackEvent name with the URLs added to it
 * through addUrl, kept in the order they were added.
 */
package com.jalreza.videoincentive;

import java.io.Serializable;
import java.util.ArrayList;

public class AdstirCardEvent implements Serializable {
  private static final long serialVersionUID = 337278232691404540L;
  private CardTrackEvent name;
  /**
   * Starts empty and is never null; getUrls returns this same list, so a caller's edits change the
   * event.
   */
  private ArrayList<String> urls = new ArrayList<String>();

  public CardTrackEvent getName() {
    return name;
  }

  public void setName(CardTrackEvent name) {
    this.name = name;
  }

  public ArrayList<String> getUrls() {
    return urls;
  }

  public void addUrl(String url) {
    urls.add(url);
  }
}
