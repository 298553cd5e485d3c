/*
 * Fills rows with a member's first and last name joined by one space, the last-updated time, and a
 * presence label. The label is green when the presence value equals "in" in any letter case, and
 * black otherwise. Rows are recycled through a ViewHolder kept in each row's tag, so each bind
 * sets the text and colour afresh.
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
import com.selronix.smartcontrol.model.OverViewMemberModel;

import java.util.ArrayList;

public class OverViewMemberAdapter extends BaseAdapter {

	
    private Activity mActivity;
    private ArrayList<OverViewMemberModel> memberList;
    private LayoutInflater mLayoutInflater;
    ViewHolder holder;

	public OverViewMemberAdapter(Activity mActivity,
			ArrayList<OverViewMemberModel> memberList) {
		this.mActivity=mActivity;
		this.memberList=memberList;
		

		try {
		   mLayoutInflater = (LayoutInflater) mActivity .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
		   e.printStackTrace();
		}
		
	}


	@Override
	public int getCount() {
		return memberList.size();
	}

	@Override
	public Object getItem(int position) {
		return memberList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they follow the list order rather than the member.
		return position;
	}  

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
 

		        if (convertView == null) {  
		            convertView = mLayoutInflater.inflate(R.layout.overview_who_in_item, parent, false);
		            holder = new ViewHolder();
		            holder.member_name_tv = convertView.findViewById(R.id.member_name_tv);
		            holder.time_tv = convertView.findViewById(R.id.time_tv);   
		            holder.status_tv = convertView.findViewById(R.id.status_tv);  
		            convertView.setTag(holder); 
		        } else {
		            holder = (ViewHolder) convertView.getTag();
		        }
		        
		        //set data
		        holder.member_name_tv.setText(memberList.get(position).getFirstname()+" "+memberList.get(position).getLastname());
		        holder.time_tv.setText(memberList.get(position).getLastupdatedHuman());
		        
		        // Presence must be non-null, because it is compared with equalsIgnoreCase below.
		        String state=memberList.get(position).getPresence();
		        
		        // Matching ignores case, so "in", "IN" and "In" all take the green branch, while
		        // "out" or any other value takes the black one.
		        if(state.equalsIgnoreCase("in") ){
		        	
		        	holder.status_tv.setTextColor(mActivity.getResources().getColor(R.color.green));
		        }else{
		        	
		        	// The black branch resets recycled rows that last showed an "in" member;
		        	// without it they would stay green.
		        	holder.status_tv.setTextColor(mActivity.getResources().getColor(R.color.black));
		        }
		        
		        // The raw presence value is shown as it came, so "IN" displays as "IN" while still
		        // coloured green.
		        holder.status_tv.setText(state);
		  
		        return convertView;
		    }
	
	private class ViewHolder {
		   CustomTextView member_name_tv;
		   CustomTextView status_tv;
		   CustomTextView time_tv;
		} 
}
