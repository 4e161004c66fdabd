/*
 * Lists BankItem rows from the public list a. Each row shows the item's a field as text and shows
 * a marker when the stored selection b matches its b and c fields. Rows whose d field is not "0"
 * are disabled: their view c is shown and the row view itself is disabled. Setting the selection
 * does not refresh the list, so the marker moves only after notifyDataSetChanged or a rebind.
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
import com.zenbevio.secure.model.BankItem;

import java.util.List;

public class b extends BaseAdapter{
	private Context context;
	public List<BankItem> a;
	public BankItem b;
	
	public b(Context context){
		this.context=context;
	}
	
	/**
	 * No null or bounds check, so the list must be set first.
	 */
	public BankItem a(int pos){
		return a.get(pos);
	}
	
	public void a(BankItem bi){
	    b=bi;
	}

	public void a(List<BankItem> items){
		this.a=items;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return a==null?0:a.size();
	}

	@Override
	public Object getItem(int position) {
		return a(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		a holder;
		View view;
		// A recycled view is assumed to carry holder a in its tag, since every view here is
		// created with one.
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
	
	@Override
	public boolean isEnabled(int position) {
		BankItem item = a(position);
		return item.d.equals("0");
	}
	
	private void bindRow(a holder,int position){
		BankItem item = a(position);
		if(isEnabled(position)){
			holder.c.setVisibility(View.GONE);
			holder.a.setEnabled(true);
		}else{
			holder.c.setVisibility(View.VISIBLE);
			holder.a.setEnabled(false);
		}
		// Selection is matched by field values, not identity, so an equal item from a reloaded
		// list stays marked.
		if(b!=null&&b.c.equals(item.c)&&b.b.equals(item.b)){
			holder.d.setVisibility(View.VISIBLE);
		}else{
			holder.d.setVisibility(View.GONE);
		}
		holder.b.setText(item.a);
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
		}
	}
}
