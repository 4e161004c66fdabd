/*
 * Base for one row of MultiItemAdapter. It holds the row's data and image options, and subclasses
 * build a view in newView or refill a recycled one in bindView.
 */
package com.nornenex.ezhouxing.ui.AdapterView;

import android.content.Context;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public abstract class AdapterItem
{
	private int itemId;
	private Object data = null;
	private DisplayImageOptions[] options = null;

	public AdapterItem(Object data, DisplayImageOptions... options){
		this.data = data;
		this.options = options;
		// Object's identity hash ties the id to this instance, not to its data.
		this.itemId = super.hashCode();
	}
	
	public int getViewType(){
		return 0;
	}
	
	public int getItemId(){
		return this.itemId;
	}
	
	public Object getData(){
		return this.data;
	}
	
	public abstract void bindView(Context context, int position, View view, Object data);
	public abstract View newView(Context context, int position, Object data);
}
