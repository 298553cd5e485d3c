/*
 * Binds a list of RoomDetailTriggerModel entries to list rows, one row per entry. getCount and
 * getItem read straight from the list given to the constructor. getView inflates a row or reuses a
 * recycled one, keeping its text views in a ViewHolder stored as the row's tag. Each row shows a
 * name, a type and up to three value and last-updated pairs, and the second and third pairs are
 * hidden when their value is empty.
 */
package com.selronix.smartcontrol.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.model.RoomDetailTriggerModel;

import java.util.ArrayList;

public class RoomDetailTriggerAdapter extends BaseAdapter {

    private static String TAG = RoomDetailTriggerAdapter.class.getSimpleName();
    private LayoutInflater mLayoutInflater;
    private Activity mActivity;
    private ArrayList<RoomDetailTriggerModel> triggerList;
    /**
     * Shared across getView calls and reassigned on each one, so it only ever refers to the views
     * of the row being bound at that moment.
     */
    ViewHolder holder;


    /**
     * The list is kept by reference, so entries the caller later adds or removes show up on the
     * next refresh of the list view.
     */
    public RoomDetailTriggerAdapter(Activity activity, ArrayList<RoomDetailTriggerModel> triggerList) {
        mActivity = activity;
        this.triggerList = triggerList;
        try {
            mLayoutInflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // An empty list gives zero rows, and getView is then never called.
        return triggerList.size();
    }

    @Override
    public Object getItem(int position) {
        return triggerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so an item's ID changes when entries before it are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A null convertView means there is no recycled row. The row is inflated against the
        // parent with attachToRoot false, so the parent's layout params apply while the ListView
        // adds the row itself.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.room_detail_triggle_item, parent, false);
            holder = new ViewHolder();

            holder.trigger_name = convertView.findViewById(R.id.trigger_name);
            holder.trigger_type = convertView.findViewById(R.id.trigger_type);
            holder.trigger_state = convertView.findViewById(R.id.trigger_state);
            holder.trigger_lastupdate_tv = convertView.findViewById(R.id.trigger_lastupdate_tv);
            holder.trigger_state2 = convertView.findViewById(R.id.trigger_state2);
            holder.trigger_lastupdate_tv2 = convertView.findViewById(R.id.trigger_lastupdate_tv2);
            holder.trigger_state3 = convertView.findViewById(R.id.trigger_state3);
            holder.trigger_lastupdate_tv3 = convertView.findViewById(R.id.trigger_lastupdate_tv3);

            // Storing the holder on the row lets later reuse skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.trigger_name.setText(triggerList.get(position).getName());
        holder.trigger_type.setText(triggerList.get(position).getTypename());

        // Every "&deg;" becomes ℃, so "21&deg;" shows as "21℃". The second and third values below
        // match "&deg;C" instead.
        holder.trigger_state.setText(triggerList.get(position).getValue().replace("&deg;","\u2103"));
        holder.trigger_lastupdate_tv.setText(triggerList.get(position).getLastupdated());
        // Both branches set visibility because a recycled row keeps whatever visibility the
        // previous item left on it.
        if(!triggerList.get(position).getValue2().isEmpty()){
            holder.trigger_state2.setVisibility(View.VISIBLE);
            holder.trigger_lastupdate_tv2.setVisibility(View.VISIBLE);
        }else{
            holder.trigger_state2.setVisibility(View.GONE);
            holder.trigger_lastupdate_tv2.setVisibility(View.GONE);
        }
        if(!triggerList.get(position).getValue3().isEmpty()){
            holder.trigger_state3.setVisibility(View.VISIBLE);
            holder.trigger_lastupdate_tv3.setVisibility(View.VISIBLE);
        }else{
            holder.trigger_state3.setVisibility(View.GONE);
            holder.trigger_lastupdate_tv3.setVisibility(View.GONE);
        }
        // The text is set even when the view is hidden, where it is an empty string. Here
        // "21&deg;C" becomes "21℃".
        holder.trigger_state2.setText(triggerList.get(position).getValue2().replace("&deg;C","\u2103"));
        holder.trigger_lastupdate_tv2.setText(triggerList.get(position).getLastupdated2());
        holder.trigger_state3.setText(triggerList.get(position).getValue3().replace("&deg;C","\u2103"));
        holder.trigger_lastupdate_tv3.setText(triggerList.get(position).getLastupdated3());

        return convertView;
    }

    /**
     * Caches the eight text views of one row so rebinding does not search the layout again.
     */
    private class ViewHolder {
        private CustomTextView
                trigger_type, trigger_name, trigger_state, trigger_state2, trigger_state3, trigger_lastupdate_tv, trigger_lastupdate_tv2, trigger_lastupdate_tv3;

    }

}
