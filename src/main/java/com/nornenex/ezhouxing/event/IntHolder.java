/*
 * Mutable box around a public int, created empty (0) or with a starting value.
 */
package com.nornenex.ezhouxing.event;

public class IntHolder {

	public int value;

	public IntHolder() {
		
	}
	
	public IntHolder(int value) {
		this.value = value;
	}

}
