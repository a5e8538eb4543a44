/*
 * Pairs an integer type with an ordered, growable list of arguments, as stored by MemoryStack.put.
 */
package com.telvonor.mimusops.mobile.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StackMemoryObject {
	private int type;
	private List<java.lang.Object> args;
	
	public StackMemoryObject(int type) {
		this.type = type;
		args = new ArrayList<java.lang.Object>();
	}
	public List<java.lang.Object> getArgs() {
		// Returns the live list, so changes made by the caller alter this object's arguments.
		return args;
	}
	public void putAllArgs(Collection<java.lang.Object> args) {
		this.args.addAll(args);
	}
	public void putArgs(java.lang.Object args) {
		this.args.add(args);
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * MemoryStack.put passes its varargs array, which resolves to this overload rather than the
	 * Collection one.
	 */
	public void putAllArgs(Object[] args) {
		this.args.addAll(Arrays.asList(args));
	}

}
