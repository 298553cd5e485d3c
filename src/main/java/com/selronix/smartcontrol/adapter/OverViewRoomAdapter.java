/*
 * Lists rooms with a name and an on/off switch. The switch mirrors the model's state string:
 * "false" in any case means off, anything else means on. Tapping the name opens
 * RoomDetailsActivity with the room's id and name. Toggling the switch flips the model's state and
 * sends the new state to the triggerquickbutton endpoint. triggerState uses the local server
 * address when AppConstants marks it alive, otherwise the remote host, and runs the request
 * asynchronously behind a progress dialog. The static OverViewFragment.isNeedToParse flag is
 * cleared before each toggle request and set back only when the request fails.
 */
package com.selronix.smartcontrol.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.model.OverViewRoomModel;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.utils.AppConstants;
import com.selronix.smartcontrol.view.RoomDetailsActivity;
import com.selronix.smartcontrol.view.fragments.OverViewFragment;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

public class OverViewRoomAdapter extends BaseAdapter {

	private static String TAG="OverViewRoomAdapter";
    private Activity mActivity;
    private ArrayList<OverViewRoomModel> roomList;
    private LayoutInflater mLayoutInflater;
    ViewHolder holder;

	public OverViewRoomAdapter(Activity mActivity,
			ArrayList<OverViewRoomModel> roomList) {
		this.mActivity=mActivity;
		this.roomList=roomList;
		

		try {
		   mLayoutInflater = (LayoutInflater) mActivity .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
		   e.printStackTrace();
		}
		
	}


	@Override
	public int getCount() {
		return roomList.size();
	}

	@Override
	public Object getItem(int position) {
		return roomList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}  

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
 

		        if (convertView == null) {  
		            convertView = mLayoutInflater.inflate(R.layout.overview_room_item, parent, false);
		            holder = new ViewHolder();
		            holder.room_name_tv = convertView.findViewById(R.id.room_name_tv);
		            holder.room_state_switch = convertView.findViewById(R.id.room_state_switch); 
		            convertView.setTag(holder); 
		        } else {
		            holder = (ViewHolder) convertView.getTag();
		        }
		        
		        //set data
		        holder.room_name_tv.setText(roomList.get(position).getName());
		        // The old listener is removed before setChecked. Otherwise the programmatic update
		        // on a recycled row would fire the previous item's listener and send a request
		        // nobody asked for.
		        holder.room_state_switch.setOnCheckedChangeListener(null);
		        
		        
		        // For example, "FALSE" leaves the switch unchecked, and "true" checks it.
		        if(roomList.get(position).getCurrState().equalsIgnoreCase("false")){
		        	holder.room_state_switch.setChecked(false);
		        }else{
		        	holder.room_state_switch.setChecked(true);
		        }
		        
		        
		        // click listener for room
		        holder.room_name_tv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The room id travels under the extra "room_id" and the name under
						// "title".
						mActivity.startActivity(new Intent(mActivity,RoomDetailsActivity.class).
								putExtra("room_id", roomList.get(position).getRoom()).
								putExtra("title", roomList.get(position).getName()));
					}
				});
		        
		        
		        holder.room_state_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						
						// Cleared before the request and restored only in onFailure, so both a
						// success and an error-text reply leave it false.
						OverViewFragment.isNeedToParse=false;
						String roomState="on";
						// The new state comes from the model, not from isChecked. "false" becomes
						// "true" and sends "on"; anything else becomes "false" and sends "off".
						// The model is changed before the server answers, and no branch of the
						// callback changes it back.
						if(roomList.get(position).getCurrState().equalsIgnoreCase("false")){
							roomList.get(position).setCurrState("true");
							roomState="on";
						}else{
							roomList.get(position).setCurrState("false");
							roomState="off";
						}
						
						//trigger the state in server
						triggerState(roomList.get(position).getRoom(),roomState);
						
					}
				});
				
		  
		        return convertView;
		    }
	
	/*triggering the button click*/
	public void triggerState(String roomId,String state) {
		
		// The dialog is hidden in both onFailure and onResponse, so each request closes it exactly
		// once.
		AndroidAppUtils.showProgressDialog(mActivity, "", false);
		
		//if local server is alive then we will call api from local host instead of server
		String baseUrl = "";
			if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
				baseUrl = "http://"+PreferenceManager
						.getInstance(mActivity).getLocalIPAddress();
			} else {
				baseUrl = AppConstants.HOST_NAME;
			}
			
		// The base plus path must form a valid http or https URL, because HttpUrl.parse returns
		// null otherwise.
		OkHttpClient client = new OkHttpClient();
		// Create the Url
		HttpUrl.Builder urlBuilder = HttpUrl.parse(
				baseUrl + "/triggerquickbutton").newBuilder();

		// Values are URL-encoded. Room "12" with state "on" gives
		// ".../triggerquickbutton?room=12&state=on".
		urlBuilder.addQueryParameter("room",roomId);
		urlBuilder.addQueryParameter("state",state);
 
		String url = urlBuilder.build().toString();

		// Every request carries the auth token under the header name from AppConstants.
		final Request request = new Request.Builder()
				.url(url)
				.header(AppConstants.KEY_AUTH_KEY,AppConstants.AUTH_TOKEN)
				.build();

		AndroidAppUtils.showLog(TAG, request.url() + ": url");

		// enqueue returns at once, and the callbacks run on an OkHttp worker thread, not the UI
		// thread.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				AndroidAppUtils.showLog(TAG, "request failed");
				AndroidAppUtils.hideProgressDialog();
				AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
				OverViewFragment.isNeedToParse=true;
			}

			@Override
			public void onResponse(Response response) throws IOException {
				AndroidAppUtils.hideProgressDialog();
				
				// string() reads and closes the whole body, so it can be read only once.
				final String result = response.body().string();

				AndroidAppUtils.showLog(TAG, "response: " + result);

				// A reply containing the error string's text only shows the retry toast. The
				// switch and the model keep the new state.
				if(result.contains(mActivity.getString(R.string.error))){
					AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
				}
			}
		});

	}
	
	private class ViewHolder {
		   CustomTextView room_name_tv;
		   Switch room_state_switch;
		} 
}
