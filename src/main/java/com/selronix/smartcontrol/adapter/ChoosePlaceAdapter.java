/*
 * Feeds a list widget with one row per ChooseIpDetails entry, showing its place title and IP text
 * in two TextViews. Each row is inflated once and then recycled. The ViewHolder stored in the
 * row's tag keeps the two TextViews, so later bindings skip findViewById.
 */
package com.selronix.smartcontrol.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.model.ChooseIpDetails;

import java.util.ArrayList;

public class ChoosePlaceAdapter extends BaseAdapter {

	private ArrayList<ChooseIpDetails> itemList;
	private Context context;

	public ChoosePlaceAdapter(Context context,
			ArrayList<ChooseIpDetails> itemList) {
		this.context = context;
		this.itemList = itemList;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows can be told apart only by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The root is null, so the row's XML layout params are not resolved against the list,
			// and the attach flag has no effect.
			convertView = inflater.inflate(R.layout.chooseplacelayout, null,
					true);
			holder.tvdetails = convertView
					.findViewById(R.id.tv_details);
			holder.tvip = convertView
					.findViewById(R.id.tv_details_ip);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both texts are set on every call, recycled rows included, so a reused row never keeps
		// the previous item's values.
		holder.tvdetails.setText(itemList.get(position).getPlaceTitle());
		holder.tvip.setText(itemList.get(position).getIpdetails());
		return convertView;
	}

	private class ViewHolder {
		protected TextView tvdetails, tvip;
	}

}
