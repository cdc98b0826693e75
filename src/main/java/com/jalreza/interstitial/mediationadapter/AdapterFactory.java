/*
 * Builds adapters from a class name by reflection. getClass loads the class and accepts it only if
 * it extends AdapterBase and has a public (Map) constructor. getAdapter then calls that
 * constructor with the parameters. An unknown name or any failure yields null.
 */
package com.jalreza.interstitial.mediationadapter;

import com.jalreza.common.Log;

import java.lang.reflect.Constructor;
import java.util.Map;

public class AdapterFactory {
	public static AdapterBase getAdapter(String classname,
			Map<String, String> param) {
		try {
			Class<AdapterBase> clas = AdapterFactory.getClass(classname);
			if (clas == null) {
				return null;
			}
			Constructor<AdapterBase> cons = clas
					.getConstructor(new Class[] { Map.class });
			return cons.newInstance(new Object[] { param });
		} catch (Exception e) {
			Log.e(e);
			return null;
		}
	}

	private static Class<AdapterBase> getClass(String name) {
		try {
			Class<?> c = Class.forName(name);
			if (!AdapterBase.class.isAssignableFrom(c)) {
				return null;
			}
			// Throws if the class lacks a (Map) constructor
			c.getConstructor(new Class[] { Map.class });
			// The unchecked cast holds because the assignability check above passed.
			return (Class<AdapterBase>) c;
		} catch (Exception e) {
			Log.i(e);
			return null;
		}
	}
}
