/*
 * Binds HistoryModel entries to rows that show the raw message and a human-readable time. A report
 * link appears only for entries whose type matches the localized error string. Tapping that link
 * builds a mailto intent from the entry's address, subject and HTML body and hands it to the
 * system chooser. Row views are recycled through a ViewHolder kept in each row's tag, so every
 * bind resets the text, the link visibility and its listener.
 */
package com.selronix.smartcontrol.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.model.HistoryModel;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter {

	private static final String TAG = "HistoryAdapter";
    private Activity mActivity;
    private ArrayList<HistoryModel> historyList;
    private LayoutInflater mLayoutInflater;
    /**
     * Shared field that getView reassigns on each call; it only holds the holder of the row being
     * bound at that moment.
     */
    ViewHolder holder;

	public HistoryAdapter(Activity mActivity,
			ArrayList<HistoryModel> historyList) {
		this.mActivity=mActivity;
		this.historyList=historyList;

		try {
		   // A failure here is only printed, and the inflater is left null.
		   mLayoutInflater = (LayoutInflater) mActivity .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
		   e.printStackTrace();
		}
		
	}


	@Override
	public int getCount() {
		return historyList.size();
	}

	@Override
	public Object getItem(int position) {
		return historyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when items before it are
		// inserted or removed.
		return position;
	}  

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
 

		        if (convertView == null) {  
		            // Inflating against the parent without attaching gives the row layout params
		            // that suit the list, while the list itself adds the view.
		            convertView = mLayoutInflater.inflate(R.layout.history_list_item, parent, false);
		            holder = new ViewHolder();
		            holder.message_tv = convertView.findViewById(R.id.message_tv);
		            holder.report_tv = convertView.findViewById(R.id.report_tv);   
		            holder.time_tv = convertView.findViewById(R.id.time_tv);  
		            convertView.setTag(holder); 
		        } else {
		            holder = (ViewHolder) convertView.getTag();
		        }
		        
		        //set data
		        holder.message_tv.setText(historyList.get(position).getRaw_msg());
		        holder.time_tv.setText(historyList.get(position).getHuman_time());
		        
		        // The type is compared case-insensitively with the error string resource. The else
		        // branch matters for recycled rows: it hides a link left visible by an earlier
		        // error entry.
		        if(historyList.get(position).getType().equalsIgnoreCase(mActivity.getString(R.string.error))){
		        	holder.report_tv.setVisibility(View.VISIBLE);
		        }else{
		        	holder.report_tv.setVisibility(View.GONE);
		        }
		        
		        //email click listener
				holder.report_tv.setOnClickListener(new View.OnClickListener() {
					 // A new listener is set on every bind, so its captured position always refers
					 // to the item this row shows now.
					 @Override
					 public void onClick(View v) {
					        // ACTION_SENDTO with a mailto Uri limits the chooser to email apps.
					        // The body goes through Html.fromHtml, so markup arrives as styled
					        // text rather than raw tags.
					        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					                                "mailto",historyList.get(position).getMail_email(), null));
					        emailIntent.putExtra(Intent.EXTRA_SUBJECT,historyList.get(position).getMail_subject());
					        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(historyList.get(position).getMail_body()));
					        mActivity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
					        
					 }
				});
				
		  
		        return convertView;
		    }
	
	private class ViewHolder {
		   CustomTextView message_tv;
		   CustomTextView report_tv;
		   CustomTextView time_tv;
		} 
}
