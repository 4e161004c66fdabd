/*
 * Loads a list of insurance title and value pairs and shows them in a ListView. onCreateView puts
 * a loading view into getContentLayout(), starts loadInsurance with the argument Action's arg3 and
 * arg4, and returns the content layout. The callback later replaces the loading view with either
 * the list layout or a failure view. A null or empty result goes through onFailure, so it shows
 * the same failure view as a failed request.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.BorrowApi;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.InsuranceItem;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SecurityFragment extends BaseFragment {

	private View contentView;

	private     ListView listView;

	public static SecurityFragment newInstance() {
		return new SecurityFragment();
	}

	/**
	 * Each AdapterItem stores the title and value views in a ViewHolder tag in newView and reuses
	 * it in bindView; both paths end in updateView.
	 */
	private List<AdapterItem> buildSecurityItems(
			List<InsuranceItem> securityItems) {
		List<AdapterItem> items = new ArrayList<>();
		for (InsuranceItem info : securityItems) {
			AdapterItem item = new AdapterItem(info) {

				@Override
				public View newView(Context context, int pos, Object data) {
					View convertView = LayoutInflater.from(context).inflate(
							R.layout.list_item_finance_security, null);
					ViewHolder holder = new ViewHolder(
							convertView.findViewById(R.id.tvTitle),
							convertView.findViewById(R.id.tvValue));
					convertView.setTag(holder);
					updateView(context, pos, convertView, data);
					return convertView;
				}

				@Override
				public void bindView(Context context, int pos, View convertView, Object data) {
					updateView(context, pos, convertView, data);
				}

				public void updateView(Context context, int pos, View convertView, Object data) {
					ViewHolder holder = (ViewHolder) convertView.getTag();
					TextView tvTitle = (TextView) holder.getViews()[0];
					TextView tvValue = (TextView) holder.getViews()[1];
					InsuranceItem item = (InsuranceItem) data;
					tvTitle.setText(item.getTitle());
					// The value is parsed with Html.fromHtml, so any markup in it is shown as
					// styled text.
					tvValue.setText(Html.fromHtml(item.getValue()));
				}

			};
			items.add(item);
		}

		return items;
	}
	
	
	private void loadSecurityInfo(String key, String borrowId) {
		BorrowApi.getInstance(getContext()).loadInsurance(key, borrowId, new HttpCallback<List<InsuranceItem>>() {

			@Override
			public void onFailure(String errorNo, String strMsg) {
				//数据加载失败
				getContentLayout().removeAllViews();
				getContentLayout().addView(createFailureView());
			}

			@Override
			public void onSuccess(List<InsuranceItem> result) {
				// "-2" is only the error number for this empty case; onFailure ignores both
				// arguments.
				if (result == null || result.isEmpty()) {
					onFailure("-2", "没有数据");
					return;
				}

				List<AdapterItem> items = buildSecurityItems(result);
				MultiItemAdapter adapter = new MultiItemAdapter(getContext(), items);
				listView.setAdapter(adapter);
				// Clearing first removes the loading view, so the layout holds only the list
				// layout afterwards.
				getContentLayout().removeAllViews();
				getContentLayout().addView(contentView);
				
			}

		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.layout_security, container, false);
		getContentLayout().addView(createLoadingView());

		Action action = (Action) getSerializableArgument();
		// arg3 is sent as the key and arg4 as the borrow id.
		loadSecurityInfo(action.arg3, action.arg4);
		
		listView     =    (ListView) contentView.findViewById(R.id.lvSecurity);
		return getContentLayout();
	}
	

}
