/*
 * Lists a room's cameras by name, with two tap targets per row. A tap on the row opens
 * CameraVideoActivity with the camera's name, id, didx and room id, plus
 * GlobalKeys.INTENT_ROOMACTIVITY as the calling class. A tap on the live text opens
 * CameraStreamActivity with only name, id and didx. Both listeners are set again on every getView,
 * so a recycled row always acts on the camera at its current position. Rows are reused through a
 * ViewHolder kept in the view's tag.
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
import com.selronix.smartcontrol.iclasses.GlobalKeys;
import com.selronix.smartcontrol.model.CameraModel;
import com.selronix.smartcontrol.view.CameraStreamActivity;
import com.selronix.smartcontrol.view.CameraVideoActivity;

import java.util.ArrayList;

public class CameraAdapter extends BaseAdapter {

    private Activity mActivity;
    private ArrayList<CameraModel> cameraList;
    private LayoutInflater mLayoutInflater;
    ViewHolder holder;

	public CameraAdapter(Activity mActivity,
			ArrayList<CameraModel> cameraList) {
		this.mActivity=mActivity;
		this.cameraList=cameraList;

		try {
		   mLayoutInflater = (LayoutInflater) mActivity .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
		   e.printStackTrace();
		}
		
	}


	@Override
	public int getCount() {
		return cameraList.size();
	}

	@Override
	public Object getItem(int position) {
		return cameraList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position is used as the id, not the camera's id.
		return position;
	}  

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
 

		        if (convertView == null) {  
		            convertView = mLayoutInflater.inflate(R.layout.camera_list_item, parent, false);
		            holder = new ViewHolder();
		            holder.camera_name_tv = convertView.findViewById(R.id.camera_name_tv);
		            // The live text gets its own click listener below. A tap on it is handled
		            // there and does not reach the row's listener.
		            holder.camera_live_tv = convertView.findViewById(R.id.camera_live_tv);
		            convertView.setTag(holder); 
		        } else {
		            holder = (ViewHolder) convertView.getTag();
		        }
		        
		        //set data
		        holder.camera_name_tv.setText(cameraList.get(position).getName());
		        
		        //row click opens the camera video; "room_activity" lets it offer the room's lock
				convertView.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
					        // The camera is looked up at click time by the position captured when
					        // the row was bound.
					        CameraModel camera = cameraList.get(position);
					        mActivity.startActivity(new Intent(mActivity, CameraVideoActivity.class)
					                .putExtra(GlobalKeys.INTENT_CAM_NAME, camera.getName())
					                .putExtra(GlobalKeys.INTENT_CAM_ID, camera.getId())
					                .putExtra(GlobalKeys.INTENT_CAM_DIDX, camera.getDidx())
					                .putExtra(GlobalKeys.INTENT_KEY_ROOM_ID, camera.getRoomId())
					                .putExtra(GlobalKeys.INTENT_CLASS, GlobalKeys.INTENT_ROOMACTIVITY));
					 }
				});
		        
		        //live click opens the camera's live frames
				holder.camera_live_tv.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
					        CameraModel camera = cameraList.get(position);
					        // The stream screen gets no room id and no calling class, unlike the
					        // row tap.
					        mActivity.startActivity(new Intent(mActivity, CameraStreamActivity.class)
					                .putExtra(GlobalKeys.INTENT_CAM_NAME, camera.getName())
					                .putExtra(GlobalKeys.INTENT_CAM_ID, camera.getId())
					                .putExtra(GlobalKeys.INTENT_CAM_DIDX, camera.getDidx()));
					 }
				});
		  
		        return convertView;
		    }
	
	private class ViewHolder {
		   CustomTextView camera_name_tv;
		   CustomTextView camera_live_tv;
		} 
}
