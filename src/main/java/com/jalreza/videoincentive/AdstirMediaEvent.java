/*
 * A serializable media tracking event that holds a MediaTrackEvent name, the URLs added to it, and
 * a parameter map.
 */
package com.jalreza.videoincentive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class AdstirMediaEvent implements Serializable {
  private static final long serialVersionUID = 3150473680362781929L;
  private MediaTrackEvent name;

  private ArrayList<String> urls = new ArrayList<String>();
  /**
   * getParams returns this same map and setParams replaces it outright, so callers share the map
   * and don't get a copy.
   */
  private HashMap<Object, Object> params = new HashMap<Object, Object>();

  public MediaTrackEvent getName() {
    return name;
  }

  public void setName(MediaTrackEvent name) {
    this.name = name;
  }

  public HashMap<Object, Object> getParams() {
    return params;
  }

  public void setParams(HashMap<Object, Object> params) {
    this.params = params;
  }

  public ArrayList<String> getUrls() {
    return urls;
  }

  public void addUrl(String url) {
    urls.add(url);
  }
}
