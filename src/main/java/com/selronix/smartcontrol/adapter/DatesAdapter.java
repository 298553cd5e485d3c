package com.selronix.smartcontrol.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.model.DatesModel;

import java.util.ArrayList;

/**
 * The dates of the date picker. A tap hands the date back to the screen that opened the picker,
 * as "result" (the id) and "desc" (the text shown), and closes the picker. The history screens
 * and the camera history take the same result.
 */
public class DatesAdapter extends BaseAdapter {

    private Activity mActivity;
    private ArrayList<DatesModel> datesList;
    private LayoutInflater mLayoutInflater;
    ViewHolder holder;

	public DatesAdapter(Activity mActivity,
			ArrayList<DatesModel> datesList, boolean isFromIpCameraScreen) {
		this.mActivity=mActivity;
		this.datesList=datesList;

		try {
		   mLayoutInflater = (LayoutInflater) mActivity .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
		   e.printStackTrace();
		}
		
	}


	@Override
	public int getCount() {
		return datesList.size();
	}

	@Override
	public Object getItem(int position) {
		return datesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}  

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
 

		        if (convertView == null) {  
		            convertView = mLayoutInflater.inflate(R.layout.dates_list_item, parent, false);
		            holder = new ViewHolder();
		            holder.dates_descr_tv = convertView.findViewById(R.id.dates_descr_tv);
		            convertView.setTag(holder); 
		        } else {
		            holder = (ViewHolder) convertView.getTag();
		        }
		        
		        //set data
		        holder.dates_descr_tv.setText(datesList.get(position).getDescr());
		        
		        //date click returns the date
				convertView.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
					        Intent intent = new Intent();
					        intent.putExtra("result", datesList.get(position).getId());
					        intent.putExtra("desc", datesList.get(position).getDescr());
					        mActivity.setResult(Activity.RESULT_OK, intent);
					        mActivity.finish();
					 }
				});
		  
		        return convertView;
		    }
	
	private class ViewHolder {
		   CustomTextView dates_descr_tv;
		} 
}
