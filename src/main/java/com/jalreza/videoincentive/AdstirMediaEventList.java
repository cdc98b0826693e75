/*
 * A list of media events with lookups by name. get and getOne scan the live list. has instead
 * reads names recorded by updateBelongs, so that method must run after events are added, which
 * show does before sending the video.
 */
package com.jalreza.videoincentive;

import java.util.ArrayList;
import java.util.Iterator;

public class AdstirMediaEventList extends ArrayList<AdstirMediaEvent> {
  private static final long serialVersionUID = -200933110258687509L;

  private ArrayList<MediaTrackEvent> belongs = new ArrayList<MediaTrackEvent>();

  /**
   * Appends the current names to belongs without clearing it, so earlier entries remain.
   */
  public void updateBelongs() {
    Iterator<AdstirMediaEvent> ite = this.iterator();
    while (ite.hasNext()){
      AdstirMediaEvent e = ite.next();
      belongs.add(e.getName());
    }
  }

  public boolean has(MediaTrackEvent name) {
    if (belongs == null) {
      return false;
    }
    return belongs.contains(name);
  }

  /**
   * Names are matched with ==, so only the same instance counts.
   */
  public ArrayList<AdstirMediaEvent> get(MediaTrackEvent event) {
    ArrayList<AdstirMediaEvent> results = new ArrayList<AdstirMediaEvent>();
    Iterator<AdstirMediaEvent> ite = this.iterator();
    while (ite.hasNext()){
      AdstirMediaEvent e = ite.next();
      if (e.getName() == event) {
        results.add(e);
      }
    }
    return results;
  }


  /**
   * Throws IndexOutOfBoundsException when nothing has that name, and returns the first match when
   * several do.
   */
  public AdstirMediaEvent getOne(MediaTrackEvent status) {
    return get(status).get(0);
  }

  public boolean put(AdstirMediaEvent e) {
    return this.add(e);
  }

}
