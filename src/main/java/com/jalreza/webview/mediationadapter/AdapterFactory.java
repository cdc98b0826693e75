/*
 * Builds adapters by reflection from a class name and a parameter map. Any failure gives null, and
 * the cause is logged.
 */
package com.jalreza.webview.mediationadapter;

import com.jalreza.common.Log;

import java.lang.reflect.Constructor;
import java.util.Map;

public class AdapterFactory {
	
	public static AdapterBase getAdapter(String classname,Map<String, String> parameters) {
		AdapterBase ad;
		try {
			// getClass returns null unless the class loads, extends AdapterBase and has a public
			// Map constructor.
			Class<AdapterBase> clas = getClass( classname ); 
			if( clas==null ) {
				return null;
			}
			Constructor<AdapterBase> cons = clas.getConstructor( new Class[]{Map.class} );
			ad = cons.newInstance( new Object[]{ parameters } );
		} catch (Exception e) {
			Log.e(e);
			return null;
		} 
		return ad;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Class<AdapterBase> getClass(String classname) {
		try {
			Class<?> c = Class.forName(classname);
			// Rejects loadable classes that do not extend AdapterBase, so the unchecked cast below
			// holds.
			if( AdapterBase.class.isAssignableFrom(c) == false ) {
				return null;
			}
			// throws if the adapter has no Map constructor
			c.getConstructor( new Class[]{Map.class} );
			return (Class)c;
		} catch (Exception e) {
			Log.i(e);
		}
		return null;
	}
}
