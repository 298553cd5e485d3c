/*
 * Lists the entries of one automation, each with up to five text lines: name, type, type name,
 * start and end. setLine hides a line whose value is empty and puts "Start: " or "End: " in front
 * of the two times. Rows are recycled through a ViewHolder stored in the view's tag. Rows have no
 * click action.
 */
package com.selronix.smartcontrol.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.model.AutomationDetailsModel;

import java.util.ArrayList;

public class AutomationDetailsAdapter extends BaseAdapter {

    private Activity mActivity;
    private ArrayList<AutomationDetailsModel> detailsList;
    private LayoutInflater mLayoutInflater;
    ViewHolder holder;

	public AutomationDetailsAdapter(Activity mActivity,
			ArrayList<AutomationDetailsModel> detailsList) {
		this.mActivity=mActivity;
		this.detailsList=detailsList;

		try {
		   mLayoutInflater = (LayoutInflater) mActivity .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
		   e.printStackTrace();
		}
		
	}


	@Override
	public int getCount() {
		return detailsList.size();
	}

	@Override
	public Object getItem(int position) {
		return detailsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so a reorder changes it.
		return position;
	}  

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
 

		        // A new row is inflated and its five text views are looked up once. A recycled row
		        // reuses the holder from its tag.
		        if (convertView == null) {  
		            convertView = mLayoutInflater.inflate(R.layout.automation_details_item, parent, false);
		            holder = new ViewHolder();
		            holder.name_tv = convertView.findViewById(R.id.detail_name_tv);
		            holder.type_tv = convertView.findViewById(R.id.detail_type_tv);
		            holder.typename_tv = convertView.findViewById(R.id.detail_typename_tv);
		            holder.starttime_tv = convertView.findViewById(R.id.detail_starttime_tv);
		            holder.endtime_tv = convertView.findViewById(R.id.detail_endtime_tv);
		            convertView.setTag(holder); 
		        } else {
		            holder = (ViewHolder) convertView.getTag();
		        }
		        
		        //set data, each line only when the hub sent it
		        AutomationDetailsModel model = detailsList.get(position);
		        setLine(holder.name_tv, "", model.getName());
		        setLine(holder.type_tv, "", model.getType());
		        setLine(holder.typename_tv, "", model.getTypename());
		        // For a start time of "08:00" the line reads "Start: 08:00". For "" it is hidden.
		        setLine(holder.starttime_tv, "Start: ", model.getStartTime());
		        setLine(holder.endtime_tv, "End: ", model.getEndTime());
		  
		        return convertView;
		    }

	// A recycled row keeps the previous item's visibility, so both cases are set.
	private void setLine(CustomTextView textView, String label, String value) {
		// value must not be null, because isEmpty would throw. The model's fields start as "",
		// which meets this unless a setter stored null.
		if (value.isEmpty()) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
			// The label is only prefixed to the value. Name, type and type name pass "" and show
			// the bare value.
			textView.setText(label + value);
		}
	}
	
	private class ViewHolder {
		   CustomTextView name_tv;
		   CustomTextView type_tv;
		   CustomTextView typename_tv;
		   CustomTextView starttime_tv;
		   CustomTextView endtime_tv;
		} 
}
