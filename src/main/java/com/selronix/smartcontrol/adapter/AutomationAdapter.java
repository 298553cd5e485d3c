/*
 * Feeds a ListView with the automations held in automationList, showing each one's name and an
 * Enabled or Disabled state. A tap on a row opens AutomationDetails with the automation's id and
 * name as the extras "auto_id" and "auto_name". getView reuses rows through a ViewHolder kept in
 * each view's tag. The list is held by reference, so changes made to it show once the list view is
 * told the data changed.
 */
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
import com.selronix.smartcontrol.model.AutomationModel;
import com.selronix.smartcontrol.view.AutomationDetails;

import java.util.ArrayList;

public class AutomationAdapter extends BaseAdapter {

    private Activity mActivity;
    private ArrayList<AutomationModel> automationList;
    private LayoutInflater mLayoutInflater;
    ViewHolder holder;

	public AutomationAdapter(Activity mActivity,
			ArrayList<AutomationModel> automationList) {
		this.mActivity=mActivity;
		this.automationList=automationList;

		try {
		   // getView inflates every new row with this inflater.
		   mLayoutInflater = (LayoutInflater) mActivity .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
		   e.printStackTrace();
		}
		
	}


	@Override
	public int getCount() {
		return automationList.size();
	}

	@Override
	public Object getItem(int position) {
		return automationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, not the automation's id, so it changes when the list is
		// reordered.
		return position;
	}  

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
 

		        // A null convertView means the ListView has no row to recycle. The row is inflated
		        // against parent for its layout params but not attached, because the ListView adds
		        // it.
		        if (convertView == null) {  
		            convertView = mLayoutInflater.inflate(R.layout.automation_list_item, parent, false);
		            holder = new ViewHolder();
		            holder.automation_name_tv = convertView.findViewById(R.id.automation_name_tv);
		            holder.automation_state_tv = convertView.findViewById(R.id.automation_state_tv);
		            convertView.setTag(holder); 
		        } else {
		            // A recycled row already carries its holder, so the findViewById lookups are
		            // skipped.
		            holder = (ViewHolder) convertView.getTag();
		        }
		        
		        //set data
		        holder.automation_name_tv.setText(automationList.get(position).getName());
		        
		        // the hub sends enabled as the text "true" or "false"
		        if(automationList.get(position).getEnabled().equalsIgnoreCase("false")){
		        	// The comparison ignores case, so "FALSE" also lands here.
		        	holder.automation_state_tv.setText("Disabled");
		        	holder.automation_state_tv.setTextColor(mActivity.getResources().getColor(R.color.black));
		        }else{
		        	// Any other text lands here, including the "" of an unset model.
		        	holder.automation_state_tv.setText("Enabled");
		        	holder.automation_state_tv.setTextColor(mActivity.getResources().getColor(R.color.green));
		        }
		        
		        //row click opens the automation
				convertView.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
					        // The listener is set again on every getView, so a recycled row opens
					        // the automation at its current position, not the one it showed
					        // before.
					        mActivity.startActivity(new Intent(mActivity, AutomationDetails.class)
					                .putExtra("auto_id", automationList.get(position).getId())
					                .putExtra("auto_name", automationList.get(position).getName()));
					 }
				});
		  
		        return convertView;
		    }
	
	private class ViewHolder {
		   CustomTextView automation_name_tv;
		   CustomTextView automation_state_tv;
		} 
}
