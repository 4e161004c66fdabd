/*
 * Shows a two-dimensional string array as a list, one row per inner array, with column 1 as the
 * only visible text. It reuses the n row view that b uses but hides its second text and image.
 * a(String[][]) must be called before the list asks for a count, because getCount reads the array
 * length directly. The setter does not refresh the view itself.
 */
package com.zenbevio.secure.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbevio.secure.c.f;
import com.zenbevio.secure.c.n;

public class c extends BaseAdapter{
	private Context context;
	String[][] a;
	
	public c(Context context){
		this.context=context;
	}
	
	public void a(String[][] ids){
	    a=ids;
	}
	
	@Override
	public int getCount() {
	    return a.length;
	}

	@Override
	public Object getItem(int position) {
	    // Returns the whole inner array, not just the displayed column.
	    return a[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		a holder;
		View view;
		if(convertView==null){
			view=new n(context);
			holder=new a(view);
			view.setTag(holder);
		}else{
			view=convertView;
			holder=(a)convertView.getTag();
		}
		bindRow(holder,position);
		return view;
	}
	
	private void bindRow(a holder,int position){
	    // Each inner array needs at least two entries.
	    holder.b.setText(a[position][1]);
	}
	
	class a{
		TextView b;
		TextView c;
		ImageView d;
		View a;
		public a(View view){
			a=view;
			b=(TextView)view.findViewById(f.i.h);
			c=(TextView)view.findViewById(f.i.i);
			d=(ImageView)view.findViewById(f.i.ah);
			// These are hidden once when the holder is created, and no bind step shows them again.
			c.setVisibility(View.GONE);
			d.setVisibility(View.GONE);
		}
	}
}
