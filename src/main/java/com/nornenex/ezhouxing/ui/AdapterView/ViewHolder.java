/*
 * Keeps an array of a row's child views plus a tag object, for reuse with a recycled row view.
 */
package com.nornenex.ezhouxing.ui.AdapterView;

import android.view.View;

public class ViewHolder {
	protected View[] views = null;
	protected Object tag = null;

	public ViewHolder() {
	}

	public ViewHolder(View... views) {
		this.views = views;
	}

	public View[] getViews() {
		return this.views;
	}
}
