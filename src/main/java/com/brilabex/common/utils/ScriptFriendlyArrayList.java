package com.brilabex.common.utils;

import java.util.ArrayList;

/**
 * A class that provides an ArrayList with some script friendly methods
 */
public class ScriptFriendlyArrayList<T> extends ArrayList<T> {
	
	public int getLength() {
		return this.size();
	}
	
	public void push(T value) {
		this.add(value);
	}
	
	/**
	 * An empty list throws IndexOutOfBoundsException from get(-1).
	 */
	public T pop() {
		T value = this.get(this.size()-1);
		this.remove(this.size()-1);
		return value;
	}

}
