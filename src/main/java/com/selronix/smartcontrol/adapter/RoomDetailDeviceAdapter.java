/*
 * Binds a list of room devices to rows. Each row shows one of these controls, chosen from its
 * model fields: an on/off switch, a brightness slider with a color swatch, an AC or fan slider, a
 * mode button or a lock icon. getView resets each recycled row, fills it from the model, then
 * attaches fresh listeners. Those listeners send HTTP calls through triggerStep, triggerSpeed or
 * triggerState, update the model and open other screens. Every control clears the static
 * RoomDetailsActivity.isNeedToParse flag when the user starts a change, and each request sets it
 * back to true three seconds after it finishes.
 */
package com.selronix.smartcontrol.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.model.RoomDetailDeviceModel;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.utils.AppConstants;
import com.selronix.smartcontrol.utils.IglooLockUtil;
import com.selronix.smartcontrol.view.ColorPickerActivity;
import com.selronix.smartcontrol.view.HistoryActivity;
import com.selronix.smartcontrol.view.RoomDetailsActivity;
import com.selronix.smartcontrol.view.TvRemoteActivity;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomDetailDeviceAdapter extends BaseAdapter {
    private static String TAG = "RoomDetailDeviceAdapter";
    private Activity mActivity;
    private ArrayList<RoomDetailDeviceModel> deviceList;
    private LayoutInflater mLayoutInflater;
    /**
     * Reassigned on every getView call, so it always points at the row bound most recently, not at
     * the row whose listener fires.
     */
    ViewHolder holder;
    /**
     * Filled by listeners from their own row's tag, because by the time a listener runs, holder
     * may belong to another row.
     */
    ViewHolder holder2;
    String mOtpName = "";
    /**
     * Kept in a field so the OK and Cancel listeners inside the lock dialog can dismiss the dialog
     * that is built after they are set up.
     */
    AlertDialog alertDialog;

    /**
     * Keeps the caller's list reference, so later changes to that list show up in getCount and
     * getView once the adapter is notified.
     */
    public RoomDetailDeviceAdapter(Activity activity, ArrayList<RoomDetailDeviceModel> deviceList) {
        this.mActivity = activity;
        this.deviceList = deviceList;
        try {
            mLayoutInflater = (LayoutInflater) mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Object getItem(int i) {
        return deviceList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the row position as the ID, so IDs are stable only while the list order stays the
        // same.
        return i;
    }

    /**
     * Reuses convertView and its ViewHolder when one is given, otherwise inflates a new row. Every
     * visibility the row needs is then set again from the model at position, because a recycled
     * row keeps whatever the previous device left on it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Final so the anonymous listeners below can read this row's own holder from its tag.
        final View rowView;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.room_detail_device_list_view, parent, false);
            holder.device_name_tv = convertView.findViewById(R.id.device_name_tv);
            holder.device_percent_tv = convertView.findViewById(R.id.device_percent_tv);
            holder.brightness_seekbar = convertView.findViewById(R.id.brightness_seekbar);
            holder.device_state_switch = convertView.findViewById(R.id.device_state_switch);
            holder.color_view = convertView.findViewById(R.id.color_view);
            holder.main_rl = convertView.findViewById(R.id.main_rl);
            holder.remotetype_percent_tv = convertView.findViewById(R.id.remotetype_percent_tv);
            holder.modeIcon=convertView.findViewById(R.id.modeIcon);
            holder.lockIcon=convertView.findViewById(R.id.lockIcon);
            holder.fan_seekbar = convertView.findViewById(R.id.fan_seekbar);
            holder.ac_seekbar = convertView.findViewById(R.id.ac_seekbar);
            // Stores the holder on the row so recycled views and the listeners can get it back
            // without more findViewById calls.
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // Mode, lock and remote-value views start hidden; only the matching remote type or lock
        // type below shows them again.
        holder.modeIcon.setVisibility(View.GONE);
        holder.lockIcon.setVisibility(View.GONE);
        holder.remotetype_percent_tv.setVisibility(View.GONE);
        rowView = convertView;
        holder.device_name_tv.setText(deviceList.get(position).getName());
        // Rows whose binary flag is "true" (any case) get the switch only; all other rows get the
        // percent label and brightness slider instead.
        if (deviceList.get(position).getHagBinary().equalsIgnoreCase("true")) {
            holder.color_view.setVisibility(View.GONE);
            holder.device_state_switch.setVisibility(View.VISIBLE);
            holder.device_percent_tv.setVisibility(View.GONE);
            holder.brightness_seekbar.setVisibility(View.GONE);

            // let's reset the listener as before notifying the datasert from the parent activity, the listeners were already attached to the items so this will not let any unwanted api call when list notifies again dataset again itself when switch change programatically
            holder.device_state_switch.setOnCheckedChangeListener(null);

            // The switch shows as on for "true" or "Cool" in any case; any other value, such as
            // "Off" or "false", shows it as off.
            if (deviceList.get(position).getToggleValue().equalsIgnoreCase("true") || deviceList.get(position).getToggleValue().equalsIgnoreCase("Cool"))
                holder.device_state_switch.setChecked(true);
            else
                holder.device_state_switch.setChecked(false);

        } else {
            holder.device_state_switch.setVisibility(View.GONE);
            holder.device_percent_tv.setVisibility(View.VISIBLE);
            holder.brightness_seekbar.setVisibility(View.VISIBLE);

            // let's reset the listener as before notifying the datasert from the parent activity, the listeners were already attached to the items so this will not let any unwanted api call when list notifies again dataset again itself
            holder.brightness_seekbar.setOnSeekBarChangeListener(null);
            holder.device_percent_tv.setTag(holder);

            // Type17 devices use a 0 to 100 range and show the raw value as the percent. All other
            // devices use a 0 to 254 range, so the label is scaled. A non-numeric brightness makes
            // parseInt throw here.
            if (deviceList.get(position).isType17()) {
                holder.device_percent_tv.setText(deviceList.get(position).getBrightness() + " %");
                holder.brightness_seekbar.setMax(100);
                holder.brightness_seekbar.setProgress(Integer.parseInt(deviceList.get(position).getBrightness()));
            } else {
                // Integer division rounds down: brightness 127 gives 12700 / 254 = 50 %, and 200
                // gives 20000 / 254 = 78 %.
                int percent = (Integer.parseInt(deviceList.get(position).getBrightness()) * 100) / 254;
                holder.device_percent_tv.setText(percent + " %");
                holder.brightness_seekbar.setMax(254);
                holder.brightness_seekbar.setProgress(Integer.parseInt(deviceList.get(position).getBrightness()));
            }

            // The swatch is shown only when both hue and saturation are non-empty. The click
            // handler below parses them, so it can only be reached for such rows.
            if (!deviceList.get(position).getHue().isEmpty() && !deviceList.get(position).getSaturation().isEmpty()) {
                holder.color_view.setVisibility(View.VISIBLE);
                final float hue = Float.parseFloat(deviceList.get(position).getHue());
                final float saturation = Float.parseFloat(deviceList.get(position).getSaturation());
                final float lightness = Float.parseFloat(deviceList.get(position).getBrightness());
                try {
                    // Hue and saturation arrive on a 0 to 255 scale and are mapped to the 0 to 360
                    // degrees and 0 to 1 ranges that HSVToColor expects. For example, hue 128,
                    // saturation 255 and brightness 127 on a non-type17 device give about 180.7,
                    // 1.0 and 0.5.
                    float[] hsv = new float[]{hue * 360.0F / 255.0F, saturation / 255.0F, lightness / (deviceList.get(position).isType17() ? 100.0F : 254.0F)};
                    holder.color_view.setBackgroundColor(Color.HSVToColor(hsv));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                holder.color_view.setVisibility(View.GONE);
                AndroidAppUtils.showLog(TAG, "values are empty");
            }

        }

        // Both remote sliders are hidden by default; the "ac" or "fan" branch below shows only its
        // own.
        holder.ac_seekbar.setVisibility(View.GONE);
        holder.fan_seekbar.setVisibility(View.GONE);

        // we need to display the remote type and its corresponding value here
        if (deviceList.get(position).getRemoteType() != null && !deviceList.get(position).getRemoteType().isEmpty()) {
            switch (deviceList.get(position).getRemoteType()) {
                case "ac":
                    // AC Remote
                    holder.remotetype_percent_tv.setVisibility(View.VISIBLE);
                    holder.brightness_seekbar.setVisibility(View.GONE);
                    holder.ac_seekbar.setVisibility(View.VISIBLE);

                    holder.ac_seekbar.setOnSeekBarChangeListener(null);
                    holder.remotetype_percent_tv.setTag(holder);
                    String speedValue;
                    speedValue = deviceList.get(position).getSpeedValue();

                    if (speedValue.equals("")) {
                        holder.remotetype_percent_tv.setText("25\u2103");
                        holder.ac_seekbar.setProgress(25);
                    } else {
                        holder.remotetype_percent_tv.setText(speedValue + "\u2103");
                        holder.ac_seekbar.setProgress(Integer.parseInt(speedValue));
                    }

                    break;
                case "fan":
                    // Fan Remote
                    holder.remotetype_percent_tv.setVisibility(View.VISIBLE);
                    holder.brightness_seekbar.setVisibility(View.GONE);
                    holder.fan_seekbar.setVisibility(View.VISIBLE);

                    holder.fan_seekbar.setOnSeekBarChangeListener(null);
                    holder.remotetype_percent_tv.setTag(holder);

                    speedValue = deviceList.get(position).getSpeedValue();
                    // An empty fan speed shows "Med" at position 2. Otherwise "1" shows "Low", "3"
                    // shows "High" and any other value shows "Med", the same mapping the fan
                    // listener uses.
                    if (speedValue.equals("")) {
                        holder.remotetype_percent_tv.setText("Med");
                        holder.fan_seekbar.setProgress(2);
                    } else {
                        AndroidAppUtils.showLog(TAG, "fan speed: " + speedValue);
                        holder.fan_seekbar.setProgress(Integer.parseInt(speedValue));
                        if (speedValue.equals("1")) {
                            holder.remotetype_percent_tv.setText("Low");
                        } else {
                            if (speedValue.equals("3")) {
                                holder.remotetype_percent_tv.setText("High");
                            } else {
                                holder.remotetype_percent_tv.setText("Med");
                            }
                        }
                    }

                    break;
                // A mode row shows only its mode icon; even a binary row loses its switch here.
                case "mode":
                    // MODE Remote
                    holder.remotetype_percent_tv.setVisibility(View.GONE);
                    holder.brightness_seekbar.setVisibility(View.GONE);
                    holder.ac_seekbar.setVisibility(View.GONE);
                    holder.fan_seekbar.setVisibility(View.GONE);
                    holder.device_state_switch.setVisibility(View.GONE);
                    holder.lockIcon.setVisibility(View.GONE);
                    holder.modeIcon.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }

        }

        // Runs after the remote-type branch, so a non-empty lock type wins over every other
        // control and leaves only the lock icon visible.
        if(!TextUtils.isEmpty(deviceList.get(position).getLockType())){
            holder.remotetype_percent_tv.setVisibility(View.GONE);
            holder.brightness_seekbar.setVisibility(View.GONE);
            holder.ac_seekbar.setVisibility(View.GONE);
            holder.fan_seekbar.setVisibility(View.GONE);
            holder.device_state_switch.setVisibility(View.GONE);
            holder.modeIcon.setVisibility(View.GONE);
            holder.lockIcon.setVisibility(View.VISIBLE);
        }

        // Listeners are attached only after every value above has been set. The earlier null
        // resets therefore keep setProgress and setChecked from firing an old listener and sending
        // a request while the row is bound.
        holder.fan_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reads the holder from rowView's tag rather than the shared holder field, so the
                // label updated belongs to the row being dragged.
                holder2 = (ViewHolder) rowView.getTag();
                if (progress == 1) {
                    holder2.remotetype_percent_tv.setText("Low");
                } else if (progress == 3) {
                    holder2.remotetype_percent_tv.setText("High");
                } else {
                    holder2.remotetype_percent_tv.setText("Med");
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cleared as soon as a drag starts; it stays false until three seconds after the
                // request sent on release has finished.
                RoomDetailsActivity.isNeedToParse = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                RoomDetailsActivity.isNeedToParse = false;
                // Sends the slider position as the speed with category "fan", so a release at
                // position 3 sends "3".
                triggerSpeed(deviceList.get(position).getID(), deviceList.get(position).getToggleIndex(), String.valueOf(seekBar.getProgress()), "fan");
                // The model is updated right after the request is queued, whether or not the
                // server accepts it, so a later rebind shows the new speed.
                deviceList.get(position).setSpeedValue("" + seekBar.getProgress());
            }
        });
        holder.ac_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean b) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder2 = (ViewHolder) rowView.getTag();
                        holder2.remotetype_percent_tv.setText(progress + "\u2103");
                    }
                });


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                RoomDetailsActivity.isNeedToParse = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                RoomDetailsActivity.isNeedToParse = false;
                triggerSpeed(deviceList.get(position).getID(), deviceList.get(position).getToggleIndex(), String.valueOf(seekBar.getProgress()), "ac");
                deviceList.get(position).setSpeedValue("" + seekBar.getProgress());
            }
        });
        holder.brightness_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AndroidAppUtils.showLog(TAG, "seekbar value: " + progress + " seekbar max: " + seekBar.getMax());
                        // Percent of the current maximum, rounded down: 127 of 254 shows 50 %, and
                        // on a type17 row 40 of 100 shows 40 %.
                        int pro = (progress * 100) / seekBar.getMax();
                        holder2 = (ViewHolder) rowView.getTag();
                        holder2.device_percent_tv.setText(pro + " %");
                    }
                });
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                RoomDetailsActivity.isNeedToParse = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int pro = (seekBar.getProgress() * 100) / seekBar.getMax();
                ((ViewHolder) rowView.getTag()).device_percent_tv.setText(pro + " %");
                RoomDetailsActivity.isNeedToParse = false;
                // Sends the raw slider position, not the percent, so a non-type17 release at 127
                // sends "127". The model brightness is then set to that same raw value.
                triggerStep(deviceList.get(position).getID(), deviceList.get(position).getBrightnessIndex(), String.valueOf(seekBar.getProgress()));
                deviceList.get(position).setBrightness("" + seekBar.getProgress());
            }
        });

        // Opens a dialog asking for a code for the lock row. The dialog is stored in alertDialog
        // before show so both buttons can close it.
        holder.lockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidAppUtils.showLog(TAG,"Send lock === " );
                mOtpName = "";
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.OtpAlertDialogios);
                ViewGroup viewGroup = mActivity.findViewById(android.R.id.content);

                final View dialogView = LayoutInflater.from(v.getContext()).inflate(R.layout.ios_otp_send, viewGroup, false);

                dialogView.findViewById(R.id.otp_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText otpTxt = dialogView.findViewById(R.id.otp_name);
                        mOtpName =  otpTxt.getText().toString();
                        // An empty code only shows a toast and leaves the dialog open for another
                        // try.
                        if(TextUtils.isEmpty(mOtpName))
                        {
                            AndroidAppUtils.showToast(mActivity,mActivity.getString(R.string.otp_empty));
                        }
                        else
                        {
                            // A non-empty code builds an IglooLockUtil with this row's device ID,
                            // the activity and the code, then closes the dialog.
                            new IglooLockUtil(deviceList.get(position).getID(),mActivity, mOtpName);
                            alertDialog.dismiss();
                        }

                    }
                });

                dialogView.findViewById(R.id.otp_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                builder.setView(dialogView);
                alertDialog = builder.create();
                alertDialog.show();
            }
        });

        holder.modeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode button always sends the state "on" for this row's toggle index.
                triggerState(deviceList.get(position).getID(), deviceList.get(position).getToggleIndex(), "on");
            }
        });
        holder.device_state_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                RoomDetailsActivity.isNeedToParse = false;
                String check;
                // First picks "off" for a value that is on ("true" or "Cool", any case) and "on"
                // otherwise. The exact-case switch below then replaces this with a paired value.
                // For example, "true" becomes "false" and "Off" becomes "Cool", while "cool" in
                // lower case does not match the switch and stays "off".
                if (deviceList.get(position).getToggleValue().equalsIgnoreCase("true") || deviceList.get(position).getToggleValue().equalsIgnoreCase("Cool"))
                    check = "off";
                else
                    check = "on";

                // known toggle values flip to their counterpart, anything else uses on/off
                switch (deviceList.get(position).getToggleValue()) {
                    case "true":
                        check = "false";
                        break;

                    case "false":
                        check = "true";
                        break;
                    case "Off":
                        check = "Cool";
                        break;
                    case "Cool":
                        check = "Off";
                        break;
                    default:
                        break;

                }
                // The new value is written to the model before the request, so the next bind shows
                // it even if the request fails.
                deviceList.get(position).setToggleValue(check);
                triggerState(deviceList.get(position).getID(), deviceList.get(position).getToggleIndex(), check);
            }
        });

        holder.color_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebuilds the same HSV color as the swatch so the picker opens on the color now
                // shown.
                final float hue = Float.parseFloat(deviceList.get(position).getHue());
                final float saturation = Float.parseFloat(deviceList.get(position).getSaturation());
                final float lightness = Float.parseFloat(deviceList.get(position).getBrightness());
                int colorCode = Color.HSVToColor(new float[]{
                        hue * 360.0F / 255.0F,
                        saturation / 255.0F,
                        lightness / (deviceList.get(position).isType17() ? 100.0F : 254.0F)
                });
                // Passes the raw brightness string and the type17 flag so the picker can tell
                // which brightness range the value is on.
                mActivity.startActivity(new Intent(mActivity, ColorPickerActivity.class).putExtra("title", deviceList.get(position).getName())
                        .putExtra("id", deviceList.get(position).getID())
                        .putExtra("isdevicetype17", deviceList.get(position).isType17())
                        .putExtra("brightness", deviceList.get(position).getBrightness())
                        .putExtra("color_code",colorCode));
            }
        });


        holder.main_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidAppUtils.showLog(TAG, "on click " + deviceList.get(position).getName());
                AndroidAppUtils.showLog(TAG, "on click remote:  " + deviceList.get(position).getRemoteType());
                // TV remotes open the remote screen with the toggle index. This check runs first,
                // so a "tv" row never reaches the routes below.
                if (deviceList.get(position).getRemoteType().equals("tv")) {
                    mActivity.startActivity(new Intent(mActivity, TvRemoteActivity.class)
                            .putExtra("title", deviceList.get(position).getName())
                            .putExtra("id", deviceList.get(position).getID())
                            .putExtra("didx", deviceList.get(position).getToggleIndex())
                    );
                } else if (deviceList.get(position).getActionType()) {
                    // Action rows open another room screen. The room ID is the device ID from
                    // index 13 on, so the ID needs at least 13 characters or substring throws.
                    mActivity.startActivity(new Intent(mActivity, RoomDetailsActivity.class)
                            .putExtra("title", deviceList.get(position).getName())
                            .putExtra("room_id", deviceList.get(position).getID().substring(13))
                    );
                } else {
                    // History is opened with the index that controls the row: the toggle index for
                    // binary rows and the brightness index for dimmable ones.
                    if (deviceList.get(position).getHagBinary().equalsIgnoreCase("true")) {
                        mActivity.startActivity(new Intent(mActivity, HistoryActivity.class)
                                .putExtra("title", deviceList.get(position).getName())
                                .putExtra("id", deviceList.get(position).getID())
                                .putExtra("didx", deviceList.get(position).getToggleIndex())
                        );
                    } else {
                        mActivity.startActivity(new Intent(mActivity, HistoryActivity.class)
                                .putExtra("title", deviceList.get(position).getName())
                                .putExtra("id", deviceList.get(position).getID())
                                .putExtra("didx", deviceList.get(position).getBrightnessIndex())
                        );
                    }
                }
            }
        });

        return convertView;

    }

    /**
     * Caches one row's child views. One instance is created per inflated row and is kept as that
     * row's tag.
     */
    private class ViewHolder {
        CustomTextView device_name_tv, device_percent_tv, remotetype_percent_tv;
        SeekBar brightness_seekbar, fan_seekbar, ac_seekbar;
        Switch device_state_switch;
        View color_view;
        RelativeLayout main_rl;
        ImageView modeIcon,lockIcon;
    }

    // Trigger step count with progress
    private void triggerStep(String id, String didx, String progress) {
        AndroidAppUtils.showProgressDialog(mActivity, "", false);
        // Uses plain http to the saved local IP while the local server is marked alive, and the
        // configured host name otherwise.
        String base_url = AppConstants.IS_LOCAL_SERVER_ALIVE ? "http://" + PreferenceManager.getInstance(mActivity).getLocalIPAddress() : AppConstants.HOST_NAME;
        OkHttpClient client = new OkHttpClient();
        String uri = base_url + "/triggerstep";
        HttpUrl.Builder addressUrl = HttpUrl.parse(uri).newBuilder();
        String url = addressUrl.build().toString();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("did", id);
            jsonObject.put("didx", didx);
            jsonObject.put("state", progress);
            AndroidAppUtils.showLog(TAG, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        // Every request carries the auth token under the configured header key.
        Request request = new Request.Builder().url(url).header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).post(body).build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

                // OkHttp runs this callback off the main thread, so the flag reset is posted to
                // the main looper with a three-second delay. The flag stays false for a short time
                // after the reply.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RoomDetailsActivity.isNeedToParse = true;
                    }
                }, 3000);

                AndroidAppUtils.showLog(TAG, "request failed");
                // The progress dialog is hidden on failure as well as on response, so it never
                // stays up after the call ends.
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RoomDetailsActivity.isNeedToParse = true;
                    }
                }, 3000);

                AndroidAppUtils.hideProgressDialog();
                String responseBody = response.body().string();
                AndroidAppUtils.showLog(TAG, "response voice commands: " + responseBody);
                // A toast appears only when the status is successful and the body contains the
                // error string. Non-success statuses end quietly.
                if (response.isSuccessful()) {
                    if (responseBody.contains(mActivity.getString(R.string.error))) {
                        AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
                    }
                }
            }
        });
    }

    // Trigger for speed
    private void triggerSpeed(String id, String didx, String speed, String cat) {
        // Works like triggerStep but posts to /triggerspeed. The body adds cat, "fan" or "ac", and
        // sends the value as speed instead of state.
        AndroidAppUtils.showProgressDialog(mActivity, "", false);
        String base_url = AppConstants.IS_LOCAL_SERVER_ALIVE ? "http://" + PreferenceManager.getInstance(mActivity).getLocalIPAddress() : AppConstants.HOST_NAME;
        OkHttpClient client = new OkHttpClient();
        String uri = base_url + "/triggerspeed";
        HttpUrl.Builder addressUrl = HttpUrl.parse(uri).newBuilder();
        String url = addressUrl.build().toString();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("did", id);
            jsonObject.put("didx", didx);
            jsonObject.put("cat", cat);
            jsonObject.put("speed", speed);
            AndroidAppUtils.showLog(TAG, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        Request request = new Request.Builder().url(url).header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).post(body).build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RoomDetailsActivity.isNeedToParse = true;
                    }
                }, 3000);

                AndroidAppUtils.showLog(TAG, "request failed");
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RoomDetailsActivity.isNeedToParse = true;
                    }
                }, 3000);

                AndroidAppUtils.hideProgressDialog();
                String responseBody = response.body().string();
                AndroidAppUtils.showLog(TAG, "response voice commands: " + responseBody);
                if (response.isSuccessful()) {
                    if (responseBody.contains(mActivity.getString(R.string.error))) {
                        AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
                    }
                }
            }
        });
    }

    /**
     * Unlike the other two triggers, this one sends a request with no body and all parameters in
     * the query string. It is public, so code outside the adapter can call it.
     */
    public void triggerState(String id, String didx, String state) {
        AndroidAppUtils.showProgressDialog(mActivity, "", false);
        String base_url = AppConstants.IS_LOCAL_SERVER_ALIVE ? "http://" + PreferenceManager.getInstance(mActivity).getLocalIPAddress() : AppConstants.HOST_NAME;
        OkHttpClient client = new OkHttpClient();
        String uri = base_url + "/triggerbinaryswitch";
        HttpUrl.Builder addressUrl = HttpUrl.parse(uri).newBuilder();
        // addQueryParameter encodes the values, so a state such as "Cool" or "on" goes into the
        // URL as is.
        addressUrl.addQueryParameter("did", id);
        addressUrl.addQueryParameter("didx", didx);
        addressUrl.addQueryParameter("state", state);
        String url = addressUrl.build().toString();
        Request request = new Request.Builder().url(url).header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                AndroidAppUtils.showLog(TAG, "request failed");
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RoomDetailsActivity.isNeedToParse = true;
                    }
                }, 3000);

            }

            @Override
            public void onResponse(Response response) throws IOException {
                AndroidAppUtils.hideProgressDialog();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RoomDetailsActivity.isNeedToParse = true;
                    }
                }, 3000);

                String responseBody = response.body().string();
                AndroidAppUtils.showLog(TAG, "response: " + responseBody);
                // The response status is not checked here: any body that contains the error string
                // shows the retry toast.
                if (responseBody.contains(mActivity.getString(R.string.error)))
                    AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
            }
        });
    }
}
