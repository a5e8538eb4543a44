/*
 * Keeps a last-in, first-out list of StackMemoryObject entries, each holding an integer type and
 * the arguments given to put.
 */
package com.telvonor.mimusops.mobile.utils;

import java.util.ArrayList;
import java.util.List;

public class MemoryStack {
	List<StackMemoryObject> stack = new ArrayList<StackMemoryObject>();
	String TAG = "MEMORY STACK";
	public void put(int objectType, Object... args){
		StackMemoryObject m = new StackMemoryObject(objectType);
		m.putAllArgs(args);
		stack.add(m);
		Log.i(TAG, " MEM STACK +1");

	}
	/**
	 * Both purgeLast and getLast throw IndexOutOfBoundsException on an empty stack; check getSize
	 * first.
	 */
	public void purgeLast(){
		stack.remove(stack.size() - 1);
		Log.i(TAG, " MEM STACK -1");

	}
	public StackMemoryObject getLast(){
		Log.i(TAG, " MEM ACCESS");

		return stack.get(stack.size() - 1);
		
	}
	public int getSize(){
		Log.i(TAG, " MEM ACCESS SIZE");

		return stack.size();
	}
}
