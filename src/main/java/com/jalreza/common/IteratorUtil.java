package com.jalreza.common;

import java.util.Iterator;

/**
 * Lets a for-each loop walk an Iterator, such as JSONObject.keys().
 */
public class IteratorUtil<T> implements Iterable<T> {
	private final Iterator<T> iterator;

	public IteratorUtil(Iterator<T> iterator) {
		this.iterator = iterator;
	}

	/**
	 * Gives the same iterator every time, so the loop can walk it only once.
	 */
	public Iterator<T> iterator() {
		return iterator;
	}
}
