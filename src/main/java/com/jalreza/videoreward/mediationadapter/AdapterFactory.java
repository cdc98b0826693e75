/*
 * Creates mediation adapters by class name through reflection and caches one instance per name. It
 * also invokes a named static initializer on an adapter class, falling back to a static
 * forceInit(ArrayList, String) when that method does not exist.
 */
package com.jalreza.videoreward.mediationadapter;

import android.app.Activity;

import com.jalreza.common.Log;
import com.jalreza.videoreward.AdstirVideoRewardConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class AdapterFactory {

	/**
	 * Cache keyed by class name; a failed creation stores null, so the next getInstance call tries
	 * to create it again.
	 */
	private static HashMap<String, AdapterBase> instances =
			new HashMap<String, AdapterBase>();

	public static AdapterBase getInstance(String classname) {
		AdapterBase instance = instances.get(classname);
		if (instance == null) {
			instance = AdapterFactory.getAdapter(classname);
			instances.put(classname, instance);
		}
		return instance;
	}

	/**
	 * Builds a new instance on every call through the public no-argument constructor. A missing
	 * class, a missing constructor or a throwing constructor is logged and yields null. A class
	 * that is not an AdapterBase fails the cast inside the try and also yields null.
	 */
	public static AdapterBase getAdapter(String classname) {
		try {
			Class<AdapterBase> clas = (Class<AdapterBase>) Class
					.forName(classname);
			if (clas == null) {
				return null;
			}
			Constructor<AdapterBase> cons = clas.getConstructor();
			return cons.newInstance();
		} catch (Exception e) {
			Log.e(e);
			return null;
		}
	}

	/**
	 * Looks up a public method named methodName taking (Activity, ArrayList, String) and invokes
	 * it with no target, so it must be static. Only NoSuchMethodException triggers the forceInit
	 * fallback, which receives no activity. Other failures, such as a missing class or an
	 * exception thrown by the method, are only logged.
	 */
	public static void runStaticMethod(String className, String methodName,
	                                   Activity activity,
	                                   ArrayList<AdstirVideoRewardConfig> configs,
	                                   String mediaUserId) {
		try {
			Class<?> clazz = Class.forName(className);
			Method method = clazz.getMethod(methodName,
					new Class[] { Activity.class,
					              ArrayList.class,
					              String.class });
			method.invoke(null, new Object[]{ activity, configs, mediaUserId });
		} catch (NoSuchMethodException e) {
			Log.e(e);
			try {
				Class<?> clazz = Class.forName(className);
				Method method = clazz.getMethod("forceInit",
						new Class[] { ArrayList.class, String.class });
				method.invoke(null, new Object[]{ configs, mediaUserId });
			} catch (Exception e1) {
				Log.e(e1);
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}
}
