/*
 * Turns an ad-response JSON string into an AdstirVideo. It reads impression URLs from crtv.imp,
 * playback tracking URLs from crtv.video.track, one media URL from crtv.video.media, and optional
 * companion card content and card tracking from crtv.card. The media choice compares each playable
 * entry's height-to-width ratio with the screen's; both are taken as natural logs and scaled by
 * MAGNIFY into int keys, and nearestPrime picks the closest key. Some invalid shapes throw
 * AdstirVideoParserException, such as a negative progress offset or no playable media.
 */
package com.jalreza.videoincentive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Display;

import com.jalreza.common.Log;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdstirVideoParser {
	/**
	 * Scale applied to log aspect ratios before truncating to int, so ratios whose logs differ by
	 * less than about 1e-7 share a key; logs up to about 214 still fit in an int.
	 */
	private static final int MAGNIFY = 10000000;

	/**
	 * Returns the media index stored under the key closest to number. Keys are copied into a
	 * TreeSet for floor and ceiling lookups, and primeArray must be non-empty, which parse checks
	 * before calling.
	 */
	private static int nearestPrime(final HashMap<Integer, Integer> primeArray, final int number) {
		final TreeSet<Integer> primes = new TreeSet<Integer>();
		Set<Integer> keys = primeArray.keySet();
		for(int primeAspect: keys) {
			Log.d("Aspect: " + primeAspect);
			primes.add(primeAspect);
		}
		int floor = 0;
		int ceiling = 0;
		int nearestPrime = 0;
		// TreeSet.floor returns null when every key is above number, and unboxing that into an int
		// throws NullPointerException, so the catch falls back to the smallest key.
		try {
			floor = primes.floor(number);
			Log.d("floor:" + floor);
		} catch(NullPointerException e) {
			floor = primes.first();
		}

		// Likewise, a null ceiling means every key is below number, so the largest key is used.
		try {
			ceiling = primes.ceiling(number);
		} catch(NullPointerException e) {
			ceiling = primes.last();
		}
		// Ties go to the floor key. Example: keys 100 and 300 with number 200 give distances of
		// 100 and 100, so 100 is chosen.
		if(Math.abs(floor - number) <= Math.abs(ceiling - number)) {
			nearestPrime = floor;
		} else {
			nearestPrime = ceiling;
		}
		Log.d("nearestPrime: " + nearestPrime);

		return primeArray.get(nearestPrime);
	}

	/**
	 * Parses json for display on activity's screen. Tracking blocks are optional; each present
	 * array adds one event holding all its URLs, except progress, which adds one PROGRESS event
	 * per entry.
	 */
	@SuppressLint("UseSparseArrays")
	public static AdstirVideo parse(Activity activity, String json) throws Exception {
		double aspect = getAspect(activity);
		// Example: a 1080x1920 portrait screen gives log(1920/1080) ≈ 0.5754, so aspectI ≈
		// 5753641; the landscape form gives the same magnitude with a negative sign.
		int aspectI = (int) (aspect * MAGNIFY);
		AdstirVideo v = new AdstirVideo();

		JSONObject jo = new JSONObject(json);
		JSONObject crtv = jo.getJSONObject("crtv");
		if(crtv.has("imp")) {
			JSONArray imp = crtv.getJSONArray("imp");		
			if(imp != null && imp.length() > 0) {
				for(int i = 0; i < imp.length(); i++) {
					v.addImplessionUrl(imp.getString(i));
					Log.d("Impression Url = " + imp.getString(i));
				}
			}
		}

		JSONObject video = crtv.getJSONObject("video");
		if(video != null) {

			// track is read with getJSONObject, so it must be present once video exists; each
			// event key inside it is optional.
			JSONObject track = video.getJSONObject("track");
			if(track != null) {
				AdstirMediaEventList eventList = new AdstirMediaEventList();
				// An empty array still adds an event, just with no URLs; URLs keep the array's
				// order.
				if(track.has("start")) {
					JSONArray start = track.getJSONArray("start");
					if(start != null) {
						AdstirMediaEvent videoEvent = new AdstirMediaEvent();
						videoEvent.setName(MediaTrackEvent.START);
						for(int i = 0; i < start.length(); i++) {
							videoEvent.addUrl(start.getString(i));
							Log.d("Tracking START = " + start.getString(i));
						}
						eventList.add(videoEvent);
					}
				}

				if(track.has("firstQuartile")) {
					JSONArray firstQuartile = track.getJSONArray("firstQuartile");
					if(firstQuartile != null) {
						AdstirMediaEvent videoEvent = new AdstirMediaEvent();
						videoEvent.setName(MediaTrackEvent.FIRST_QUARTILE);
						for(int i = 0; i < firstQuartile.length(); i++) {
							videoEvent.addUrl(firstQuartile.getString(i));
							Log.d("Tracking FIRST_QUARTILE = " + firstQuartile.getString(i));
						}
						eventList.add(videoEvent);
					}
				}

				if(track.has("midpoint")) {
					JSONArray midpoint = track.getJSONArray("midpoint");
					if(midpoint != null) {
						AdstirMediaEvent videoEvent = new AdstirMediaEvent();
						videoEvent.setName(MediaTrackEvent.MID_POINT);
						for(int i = 0; i < midpoint.length(); i++) {
							videoEvent.addUrl(midpoint.getString(i));
							Log.d("Tracking MID_POINT = " + midpoint.getString(i));
						}
						eventList.add(videoEvent);
					}
				}

				if(track.has("thirdQuartile")) {
					JSONArray thirdQuartile = track.getJSONArray("thirdQuartile");
					if(thirdQuartile != null) {
						AdstirMediaEvent videoEvent = new AdstirMediaEvent();
						videoEvent.setName(MediaTrackEvent.THIRD_QUARTILE);
						for(int i = 0; i < thirdQuartile.length(); i++) {
							videoEvent.addUrl(thirdQuartile.getString(i));
							Log.d("Tracking THIRD_QUARTILE = " + thirdQuartile.getString(i));
						}
						eventList.add(videoEvent);
					}
				}

				if(track.has("complete")) {
					JSONArray complete = track.getJSONArray("complete");
					if(complete != null) {
						AdstirMediaEvent videoEvent = new AdstirMediaEvent();
						videoEvent.setName(MediaTrackEvent.COMPLETED);
						for(int i = 0; i < complete.length(); i++) {
							videoEvent.addUrl(complete.getString(i));
							Log.d("Tracking COMPLETED = " + complete.getString(i));
						}
						eventList.add(videoEvent);
					}
				}

				if(track.has("mute")) {
					JSONArray mute = track.getJSONArray("mute");
					if(mute != null) {
						AdstirMediaEvent videoEvent = new AdstirMediaEvent();
						videoEvent.setName(MediaTrackEvent.MUTED);
						for(int i = 0; i < mute.length(); i++) {
							videoEvent.addUrl(mute.getString(i));
							Log.d("Tracking MUTED = " + mute.getString(i));
						}
						eventList.add(videoEvent);
					}
				}

				if(track.has("unmute")) {
					JSONArray unmute = track.getJSONArray("unmute");
					if(unmute != null) {
						AdstirMediaEvent videoEvent = new AdstirMediaEvent();
						videoEvent.setName(MediaTrackEvent.UNMUTED);
						for(int i = 0; i < unmute.length(); i++) {
							videoEvent.addUrl(unmute.getString(i));
							Log.d("Tracking UNMUTED = " + unmute.getString(i));
						}
						eventList.add(videoEvent);
					}
				}

				if(track.has("pause")) {
					JSONArray pause = track.getJSONArray("pause");
					if(pause != null) {
						AdstirMediaEvent videoEvent = new AdstirMediaEvent();
						videoEvent.setName(MediaTrackEvent.PAUSE);
						for(int i = 0; i < pause.length(); i++) {
							videoEvent.addUrl(pause.getString(i));
							Log.d("Tracking PAUSE = " + pause.getString(i));
						}
						eventList.add(videoEvent);
					}
				}

				if(track.has("resume")) {
					JSONArray resume = track.getJSONArray("resume");
					if(resume != null) {
						AdstirMediaEvent videoEvent = new AdstirMediaEvent();
						videoEvent.setName(MediaTrackEvent.RESUME);
						for(int i = 0; i < resume.length(); i++) {
							videoEvent.addUrl(resume.getString(i));
							Log.d("Tracking RESUME = " + resume.getString(i));
						}
						eventList.add(videoEvent);
					}
				}

				// Each entry must hold an int offset and a url string. A negative offset aborts
				// the whole parse with AdstirVideoParserException, so no video is returned.
				if(track.has("progress")) {
					JSONArray progress = track.getJSONArray("progress");
					if(progress != null && progress.length() > 0) {
						for(int i = 0; i < progress.length(); i++) {
							AdstirMediaEvent videoEvent = new AdstirMediaEvent();
							JSONObject progressObj = progress.getJSONObject(i);
							HashMap<Object, Object> params = new HashMap<Object, Object>();
							int offset = progressObj.getInt("offset"); 
							if(offset >= 0) {
								params.put("offset", offset);
							} else {
								Log.d("Invalid Offset.");
								throw new AdstirVideoParserException();
							}
							videoEvent.setName(MediaTrackEvent.PROGRESS);
							videoEvent.addUrl(progressObj.getString("url"));
							videoEvent.setParams(params);

							Log.d("Tracking PROGRESS = " + progressObj.getString("url"));
							Log.d("offset = " + progressObj.getInt("offset"));
							eventList.add(videoEvent);
						}
					}
				}

				// Events are stored in the order the keys are checked here, not their order in the
				// JSON.
				v.setMediaEvents(eventList);
			}

			// Every media entry must carry deliv, src, type, w and h, or the getters throw. Only
			// progressive video/mp4 entries with both sides between 1 and 4999 become candidates.
			JSONArray media = video.getJSONArray("media");
			if(media != null) {
				HashMap<Integer, Integer> primeArray = new HashMap<Integer, Integer>();
				for(int i = 0; i < media.length(); i++) {
					JSONObject o = media.getJSONObject(i);
					
					String deliv = o.getString("deliv");
					String src = o.getString("src");
					String type = o.getString("type");
					int w = o.getInt("w");
					int h = o.getInt("h");

					if(deliv != null && deliv.equals("progressive")
							&& src != null
							&& type != null && type.equals("video/mp4")
							&& (w > 0 && w < 5000)
							&& (h > 0 && h < 5000)
							)  {
						double a = Math.log((float) h / w);
						// The key is the scaled log of h/w and the value is the entry index; a
						// later entry with the same key replaces an earlier one. Example: w 720
						// and h 1280 give log(1.778) ≈ 0.5754, the same key as a 1080x1920 screen.
						primeArray.put((int) (a * MAGNIFY), i);
						Log.d("aspect w:" + w + ", h:" + h);
					}
				}

				// With no candidates the TreeSet in nearestPrime would be empty, so parsing stops
				// here instead.
				if(primeArray.size() == 0) {
					Log.d("Playable media doesn't exists.");
					throw new AdstirVideoParserException();
				}

				// nearestPrime returns the media array index, which is used to reread the chosen
				// entry's src.
				final int key = nearestPrime(primeArray, aspectI);
				JSONObject nearestAspectMedia = media.getJSONObject(key);
				v.setMediaUrl(nearestAspectMedia.getString("src"));
				Log.d("Media Url = " + nearestAspectMedia.getString("src"));

				// The card is read only after a media URL was chosen. Type iframe sets the
				// companion URL, html sets the companion HTML, and any other type sets neither.
				if(crtv.has("card")) {
					JSONObject card = crtv.getJSONObject("card");
					if(card == null) {
						Log.d("Invalid JSON. No Card.");
						throw new AdstirVideoParserException();
					}

					String type = card.getString("type");
					if(type != null) {
						if(type.equals("iframe")) {
							String src = card.getString("src");
							v.setCompanionUrl(src);
							Log.d("Iframe = " + src);
						} else if(type.equals("html")) {
							String html = card.getString("html");
							v.setCompanionHTML(html);
							Log.d("CompanionHTML = " + html);
						}
					}

					// Card tracking is optional; click and creativeView each become one event
					// carrying all their URLs.
					if(card.has("track")) {
						JSONObject cardTrack = card.getJSONObject("track");
						if(cardTrack != null) {
							AdstirCardEventList eventList = new AdstirCardEventList();

							if(cardTrack.has("click")) {
								JSONArray click = cardTrack.getJSONArray("click");
								if(click != null) {
									AdstirCardEvent cardEvent = new AdstirCardEvent();
									cardEvent.setName(CardTrackEvent.CLICK);
									for(int i = 0; i < click.length(); i++) {
										cardEvent.addUrl(click.getString(i));
										Log.d("Tracking CLICK = " + click.getString(i));
									}
									eventList.add(cardEvent);
								}
							}

							if(cardTrack.has("creativeView")) {
								JSONArray creativeView = cardTrack.getJSONArray("creativeView");
								if(creativeView != null) {
									AdstirCardEvent cardEvent = new AdstirCardEvent();
									cardEvent.setName(CardTrackEvent.CREATIVE_VIEW);
									for(int i = 0; i < creativeView.length(); i++) {
										cardEvent.addUrl(creativeView.getString(i));
										Log.d("Tracking CREATIVE_VIEW = " + creativeView.getString(i));
									}
									eventList.add(cardEvent);
								}
							}

							v.setCardEvents(eventList);
						}
					}
				}
			} else {
				Log.d("Invalid JSON. No Media.");
				throw new AdstirVideoParserException();
			}

		} else {
			Log.d("Invalid JSON. No Video.");
			throw new AdstirVideoParserException();
		}

		return v;
	}

	/**
	 * Returns the natural log of the default display's height over width, the same formula used
	 * for media keys, so both land on one scale.
	 */
	private static double getAspect(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay(); 			
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		double aspect = Math.log((float) screenHeight / screenWidth);
		Log.d("screenWidth: " + screenWidth);
		Log.d("screenHeight: " + screenHeight);
		Log.d("Screen Aspect: " + aspect);
		return aspect;
	}
}
