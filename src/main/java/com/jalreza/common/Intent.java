package com.jalreza.common;

import android.content.Context;
import android.net.Uri;

/**
 * Opens a URL with the activity for an action, in a new task.
 */
public class Intent {

	/**
	 * Throws where nothing can open it.
	 */
	public static void send(Context context, String action, String url, String type) {
		android.content.Intent intent = new android.content.Intent(action);
		if (type != null) {
			intent.setDataAndType(Uri.parse(url), type);
		} else {
			// setData clears any type, so the type is set only together with the data.
			intent.setData(Uri.parse(url));
		}
		// NEW_TASK lets a context that is not an activity, such as the application context, start
		// the activity.
		intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void send(Context context, String action, String url, String type, String media, int spot) {
		// Logged before sending, so the line appears even when no activity can open the URL.
		Log.d("Intent.send media:" + media + " spot:" + spot + " url:" + url);
		send(context, action, url, type);
	}
}
