/*
 * Creates mediation adapters by reflection from the class field of a JSON object, resolved inside
 * the mediationadapter package. A class is used only if it extends AdapterBase and has a public
 * constructor taking a JSONObject, which receives the whole object. Any failure is logged and
 * yields null.
 */
package com.jalreza.icon.mediationadapter;

import com.jalreza.common.Log;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

public class AdapterFactory {
	public static AdapterBase getAdapter(JSONObject param) {
		try {
			String classname = param.getString("class");
			return getAdapter("com.jalreza.icon.mediationadapter." + classname,
					param);
		} catch (Exception e) {
			Log.e(e);
			return null;
		}
	}

	public static AdapterBase getAdapter(String namespace, JSONObject param) {
		try {
			Class<AdapterBase> clas = getClass(namespace);
			if (clas == null) {
				return null;
			}
			Constructor<AdapterBase> cons = clas.getConstructor(JSONObject.class);
			return cons.newInstance(param);
		} catch (Exception e) {
			Log.e(e);
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	private static Class<AdapterBase> getClass(String namespace) {
		try {
			// A class that cannot be loaded throws into the catch and is logged at info level.
			Class<?> c = Class.forName(namespace);
			if (AdapterBase.class.isAssignableFrom(c)) {
				// throws if the class lacks a (JSONObject) constructor
				c.getConstructor(JSONObject.class);
				return ((Class<AdapterBase>) c);
			}
			return null;
		} catch (Exception e) {
			Log.i(e);
			return null;
		}
	}
}
