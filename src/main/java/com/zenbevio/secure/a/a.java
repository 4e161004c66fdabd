/*
 * Backs a two-section list of bank cards. a(List) splits the cards by whether card.c is "1", puts
 * a header row before each non-empty group and refreshes the list. Each row is an a_2 holding
 * either a title with no card, or a card with an empty title. getItemViewType, getView and
 * isEnabled all branch on that: headers use the l view with holder c and cannot be clicked, and
 * cards use the com.zenbevio.secure.c.a view with holder b. A card row may show one of two labels
 * chosen by q.a checks, the first only when payInfo is set.
 */
package com.zenbevio.secure.a;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenbevio.secure.c.f;
import com.zenbevio.secure.c.l;
import com.zenbevio.secure.f.h;
import com.zenbevio.secure.f.q;
import com.zenbevio.secure.model.BankCard;
import com.zenbevio.secure.model.e;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class a extends BaseAdapter {

    /**
     * Headers and cards flattened in display order; list positions index straight into it.
     */
    private List<a_2> rows;
    private Context context=null;
    private e payInfo;

    public a(Context context,e info){
        rows=new ArrayList<>();
        this.context=context;
        this.payInfo=info;
    }

    private String formatCardNumber(BankCard card){
        String lastDigits=h.c(card.a);
        return String.format(Locale.getDefault(), com.zenbevio.secure.c.f.j.z,lastDigits);
    }

    private void bindCard(b holder, a_2 item) {
        BankCard card=item.a;
        holder.b.setText(card.b);
        holder.a.setText(formatCardNumber(card));
        // The payInfo test takes priority over the plain q.a(card) test. When neither holds, the
        // label is set to GONE so a recycled view drops the previous card's label.
        if(payInfo!=null && q.a(payInfo.b(),card)){
            holder.c.setVisibility(View.VISIBLE);
            holder.c.setText(f.j.w);
        }else if(q.a(card)){
            holder.c.setVisibility(View.VISIBLE);
            holder.c.setText(f.j.x);
        }else{
            holder.c.setVisibility(View.GONE);
        }
    }

    private void bindHeader(c holder, a_2 item) {
        holder.a.setText(item.b);
    }

    /**
     * No bounds check, so position must be below getCount().
     */
    public a.a_2 a(int position) {
        return rows.get(position);
    }

    // 按card.c是否为"1"分成两组，每组前加一个标题项
    public void a(List<BankCard> cards){
        // Each call replaces the whole list. Example: cards with c values "1", "2", "1" give five
        // rows: header f.j.l, cards 0 and 2, header f.j.m, card 1. Input order is kept within each
        // group.
        rows.clear();
        List<a_2> debit = new ArrayList<>();
        List<a_2> credit = new ArrayList<>();
        for(int i=0;i<cards.size();i++){
            BankCard card=cards.get(i);
            if(card.c.equals("1")){
                // The empty title is what marks a row as a card elsewhere in the adapter.
                debit.add(new a_2("", card));
            }else{
                credit.add(new a_2("", card));
            }
        }
        if(debit.size()!=0){
            rows.add(new a_2(f.j.l,null));
            rows.addAll(debit);
        }
        if(credit.size()!=0) {
            rows.add(new a_2(f.j.m,null));
            rows.addAll(credit);
        }
        // rows already holds its own references to these items, so clearing the temporary lists
        // leaves the display intact.
        debit.clear();
        credit.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows==null?0:rows.size();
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
    public int getItemViewType(int position) {
        // Card rows return 1 and headers 0, both below getViewTypeCount() as view recycling
        // requires.
        return TextUtils.isEmpty(a(position).b)?1:0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        a.a_2 item=a(position);
        if(TextUtils.isEmpty(item.b)){
            b holder;
            // The instanceof check stops a recycled header view from being bound as a card.
            // Otherwise a new view is built and its holder is stored in the tag.
            if (convertView != null && convertView.getTag()!=null&& convertView.getTag() instanceof b) {
                holder = (b) convertView.getTag();
            } else {
                convertView=new com.zenbevio.secure.c.a(context);
                holder = new b(convertView);
                convertView.setTag(holder);
            }
            bindCard(holder,item);
        }else{
            c holder;
            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof c) {
                holder = (c)convertView.getTag();
            } else {
                convertView=new l(context);
                holder = new c(convertView);
                convertView.setTag(holder);
            }
            bindHeader(holder,item);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        a.a_2 item = a(position);
        // Headers carry no card, so they are not selectable.
        return item.a != null;
    }

    class b{
        public TextView b;
        public TextView a;
        public TextView c;

        public b(View itemView){
            b= (TextView) itemView.findViewById(com.zenbevio.secure.c.f.i.ad);
            this.a= (TextView) itemView.findViewById(com.zenbevio.secure.c.f.i.ae);
            this.c= (TextView) itemView.findViewById(com.zenbevio.secure.c.f.i.af);
        }
    }

    class c{
        public TextView a;

        public c(View itemView){
            a= (TextView) itemView.findViewById(com.zenbevio.secure.c.f.i.ag);
        }
    }

    /**
     * Row model: a is null for headers and b is empty for cards.
     */
    public class a_2{
        public BankCard a=null;
        public String b="";
        public a_2(String title,BankCard card){
            this.b=title;
            this.a=card;
        }
    }
}
