/*
 * A list of card events with lookups by name. get and getOne scan the live list. has instead reads
 * a name list that updateBelongs builds, so updateBelongs must run after the events are added, as
 * AdstirIncentivizedVideoAd.show does before it sends the video.
 */
package com.jalreza.videoincentive;

import java.util.ArrayList;
import java.util.Iterator;

public class AdstirCardEventList extends ArrayList<AdstirCardEvent> {
  private static final long serialVersionUID = -1206479729431062344L;

  private ArrayList<CardTrackEvent> belongs = new ArrayList<CardTrackEvent>();

  /**
   * Appends each event's name to belongs without clearing it first, so names added here stay even
   * if events are later removed.
   */
  public void updateBelongs() {
    Iterator<AdstirCardEvent> ite = this.iterator();
    while (ite.hasNext()){
      AdstirCardEvent e = ite.next();
      belongs.add(e.getName());
    }
  }

  /**
   * Sees only names recorded by updateBelongs, so it returns false for an event added after the
   * last call.
   */
  public boolean has(CardTrackEvent name) {
    if (belongs == null) {
      return false;
    }
    return belongs.contains(name);
  }

  public ArrayList<AdstirCardEvent> get(CardTrackEvent event) {
    ArrayList<AdstirCardEvent> results = new ArrayList<AdstirCardEvent>();
    Iterator<AdstirCardEvent> ite = this.iterator();
    while (ite.hasNext()){
      AdstirCardEvent e = ite.next();
      // Names are compared with ==, so only the identical instance matches.
      if (e.getName() == event) {
        results.add(e);
      }
    }
    return results;
  }


  /**
   * Throws IndexOutOfBoundsException when no event has that name, and returns the first match when
   * several do.
   */
  public AdstirCardEvent getOne(CardTrackEvent status) {
    return get(status).get(0);
  }

  public boolean put(AdstirCardEvent e) {
    return this.add(e);
  }

}
