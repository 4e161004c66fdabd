/*
 * Adapts a list of AdapterItem for an AdapterView, handing view type, id and view creation to each
 * item. Constructors copy the given list, and setItems and addItems replace or extend it and
 * notify observers. With loop true, the count is Integer.MAX_VALUE and each position is wrapped
 * onto the real items by modulo.
 */
package com.nornenex.ezhouxing.ui.AdapterView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class MultiItemAdapter extends BaseAdapter {

	private boolean loop = false;
	Context context = null;

	private List<AdapterItem> items = new ArrayList<AdapterItem>();
	/**
	 * Must cover every value items return from getViewType, since the framework expects types from
	 * 0 to this count minus one.
	 */
	private int viewTypeCount = 1;

	public MultiItemAdapter(Context context) {
		this(context, 1);
	}

	public MultiItemAdapter(Context context, int viewTypeCount) {
		if (context == null) {
			throw new NullPointerException();
		}

		if (viewTypeCount <= 0) {
			throw new IllegalArgumentException("viewTypeCount should great than zero.");
		}

		this.context = context;
		this.viewTypeCount = viewTypeCount;
	}

	public MultiItemAdapter(Context context, List<AdapterItem> data) {
		this(context, data, 1);
	}

	public MultiItemAdapter(Context context, List<AdapterItem> data, int viewTypeCount) {
		if (context == null) {
			throw new NullPointerException();
		}

		if (viewTypeCount <= 0) {
			throw new IllegalArgumentException("viewTypeCount should great than zero.");
		}

		this.context = context;
		if (data != null) {
			// Copies the list, so later changes to the caller's list do not reach the adapter.
			this.items = new ArrayList<AdapterItem>(data);
		}
		this.viewTypeCount = viewTypeCount;
	}

	public AdapterItem getItemAt(int position) {
		int realPosition = position;

		if (loop) {
			realPosition = toRealPosition(position);
		}

		return items.get(realPosition);
	}

	public int getItemCount() {
		return items.size();
	}

	public void setItems(List<AdapterItem> items) {
		if (items == null) {
			this.items = new ArrayList<AdapterItem>();
		} else {
			this.items = new ArrayList<AdapterItem>(items);
		}

		notifyDataSetChanged();
	}

	public void addItems(List<AdapterItem> items) {
		// Passing null here throws NullPointerException from addAll, unlike setItems.
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Example: with 5 items, position 12 maps to 12 % 5 = 2. With no items, getCount returns 0, so
	 * no position is requested.
	 */
	public int toRealPosition(int position) {
		return position % getItemCount();
	}

	@Override
	public final int getCount() {
		int count = items.size();

		if (count == 0 || !loop) {
			return count;
		}

		// Makes a looped list seem endless; every requested position goes through toRealPosition.
		return Integer.MAX_VALUE;
	}

	@Override
	public final Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public final long getItemId(int position) {
		// Positions past getCount give -1 instead of throwing.
		if (position >= getCount()) {
			return -1;
		}

		AdapterItem wrapper = getItemAt(position);
		return wrapper.getItemId();
	}

	@Override
	public final int getItemViewType(int position) {
		AdapterItem wrapper = getItemAt(position);
		return wrapper.getViewType();
	}

	/*
	 * 没有可复用的视图时调用 newView，否则调用 bindView。
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		AdapterItem wrapper = getItemAt(position);
		View view = convertView;
		// newView's result is not passed to bindView, so newView must fill the view with the data
		// itself.
		if (view == null) {
			view = wrapper.newView(context, position, wrapper.getData());
		} else {
			wrapper.bindView(context, position, view, wrapper.getData());
		}

		return view;
	}

	@Override
	public final int getViewTypeCount() {
		return this.viewTypeCount;
	}

	@Override
	public final boolean hasStableIds() {
		// In loop mode many positions share one item and id, so ids are not reported as stable.
		return !loop;
	}
}
