/*
 * Mutable carrier of an index plus loosely typed int, string, object and boolean slots. Each
 * constructor sets only fragIndex and optionally arg0, so every other field starts at 0, null or
 * false.
 */
package com.nornenex.ezhouxing.bean;

import java.io.Serializable;

public class Action implements Serializable {
	
	public int fragIndex;
	public int arg0;
	public int arg1;
	public int arg2;
	public String arg3;
	public String arg4;
	public String arg5;
	public Object obj;
	public int what;
	public boolean arg9;
	
	public Action(int index) {
		this.fragIndex = index;
	}
	
	public Action(int index, int arg0) {
		this.fragIndex = index;
		this.arg0 = arg0;
	}

}
