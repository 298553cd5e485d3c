/*
 * Lets the user adjust a room's light color, brightness and color temperature, and sends each
 * change to a controller over HTTP. onCreate reads the room id and its hue, saturation and
 * brightness from the launching intent. It shows them on the HSL picker and brightness bar, and
 * stores hue and saturation on the device's 0–254 scale as the last sent values. The picker,
 * brightness bar and temperature bar listeners then call setColor, setRoomBrightness and
 * setRoomTemperature. Each of these builds the same kind of GET request on one OkHttp client and
 * reports failures with a toast.
 */
package com.selronix.smartcontrol.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.utils.AppConstants;
import com.madrapps.pikolo.HSLColorPicker;
import com.madrapps.pikolo.listeners.SimpleColorSelectionListener;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Arrays;

public class RoomColorPickerActivity extends AppCompatActivity {
    private static final String TAG = "RoomColorPickerActivity";
    private WebView webview;
    private Toolbar toolbar;
    private CustomTextView toolbar_title;
    private Activity mActivity;

    private boolean isFirstTime = false;
    private HSLColorPicker hslcolorPicker;

    private int colorcode;

    private OkHttpClient okHttpClient;
    private CustomTextView brightness_percent;

    /**
     * Room id from the intent; it prefixes every item parameter sent to the controller.
     */
    private String roomId = "";
    private String roombri = "";
    private String roomsat = "";
    private String roomhue = "";
    private SeekBar brightness_seekbar;

    /**
     * Last hue sent, on the 0–254 scale, compared against new picks to skip small changes.
     */
    private float hue;
    private float brightness;
    /**
     * Last saturation sent, on the 0–254 scale, used the same way as hue.
     */
    private float saturation;
    private boolean isDragInProcess = false;

    private SeekBar ct_seekbar;
    private CustomTextView ct_value;
    private String did;
    private Long timestamp = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.room_color_picker_view);
        mActivity = this;
        okHttpClient = new OkHttpClient();

        toolbar = findViewById(R.id.toolbar);
        toolbar_title = toolbar.findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar_title.setText(R.string.settings);

        brightness_seekbar = findViewById(R.id.brightness_seekbar);
        brightness_percent = findViewById(R.id.brightness_percent);
        ct_seekbar = findViewById(R.id.ct_seekbar);
        ct_value = findViewById(R.id.ct_value);


        hslcolorPicker = findViewById(R.id.hslcolorPicker);
        if (getIntent().getExtras() != null) {
            String title = getIntent().getExtras().getString("title");
            AndroidAppUtils.showLog(TAG, "title: " + title);
            if (title != null && !title.isEmpty()) {
                toolbar_title.setText(title);
            }
            roomId = getIntent().getExtras().getString("id");
            roombri = getIntent().getExtras().getString("bri");
            roomhue = getIntent().getExtras().getString("hue");
            roomsat = getIntent().getExtras().getString("sat");

            // Intent values are 0–254 for hue and saturation and 0–100 for brightness, mapped to
            // HSV ranges: e.g. hue 127 gives 180 degrees, saturation 127 gives 0.5 and brightness
            // 50 gives 0.5. Missing or empty values count as zero.
            float h = Float.parseFloat(TextUtils.isEmpty(roomhue) ? "0.0" : roomhue) * 360 / 254;
            float s = Float.parseFloat(TextUtils.isEmpty(roomsat) ? "0.0" : roomsat) / 254;
            float b = Float.parseFloat(TextUtils.isEmpty(roombri) ? "0.0" : roombri) / 100;

            // Converts back to the 0–254 scale so later picks compare on the same scale as the
            // values setColor sends.
            hue = h * 254 / 360;

            float[] hsvColor = {h, s, b};

            saturation = s * 254;
            int selected_color = Color.HSVToColor(hsvColor);

            isFirstTime = true;

            hslcolorPicker.setColor(selected_color);
            // The raw brightness value from the intent becomes the bar's progress, and the label
            // shows it followed by a percent sign.
            brightness_seekbar.setProgress(Integer.parseInt(TextUtils.isEmpty(roombri) ? "0" : roombri));
            brightness_percent.setText(Integer.parseInt(TextUtils.isEmpty(roombri) ? "0" : roombri) + " %");
        }

        hslcolorPicker.setColorSelectionListener(new SimpleColorSelectionListener() {
            @Override
            public void onColorSelectionEnd(int color) {
                super.onColorSelectionEnd(color);
                AndroidAppUtils.showLog(TAG, "color selected: " + color);
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);

                float[] values = new float[3]; // hsv colors
                // RGBToHSV yields hue in degrees from 0 to 360 and saturation and value from 0 to
                // 1; hue and saturation are then rescaled to 0–254 for the controller.
                Color.RGBToHSV(red, green, blue, values);
                AndroidAppUtils.showLog(TAG, "values hsv: " + Arrays.toString(values));
                float h = values[0] * 254 / 360;
                float s = values[1] * 254;
                float b = values[2];

                AndroidAppUtils.showProgressDialog(mActivity, "", false);
                // Hue is sent only when it moved more than 5 units from the last sent value. For
                // example, a stored 127 followed by pure red (0) sends hue 0, while a pick at 120
                // degrees (84.67) after a stored 84 sends nothing.
                if (Math.abs(hue - h) > 5) {
                    setColor("hue", (int) h);
                    hue = h;
                }

                // The saturation request follows one second later on the UI thread's looper,
                // spacing the two requests. The progress dialog shown above is hidden here whether
                // or not anything was sent.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Changes above 0.5 units count, so nearly any saturation change is sent.
                        if (Math.abs(saturation - s) > 0.5) {
                            setColor("sat", (int) s);
                            saturation = s;
                        }

                        AndroidAppUtils.hideProgressDialog();
                    }
                }, 1000); // giving delay between two requests


            }
        });

        brightness_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean isDragging) {

                int progVal = seekBar.getProgress();
                int progMax = seekBar.getMax();
                // Converts progress to a percentage of the bar's maximum, e.g. 40 of 100 gives 40;
                // integer division rounds down.
                int barpercentage = progVal * 100 / progMax;
                brightness_percent.setText(barpercentage + " %");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progVal = seekBar.getProgress();
                int progMax = seekBar.getMax();
                int barpercentage = progVal * 100 / progMax;
                brightness_percent.setText(barpercentage + " %");
                // Brightness is sent only when the finger lifts, so a drag makes a single request.
                setRoomBrightness(seekBar.getProgress());
            }
        });

        ct_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                ct_value.setText(seekBar.getProgress() + "");
                // Sends a request on every progress change, including changes made by code, and
                // each request shows its own progress dialog.
                setRoomTemperature(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setRoomBrightness(int progress) {
        AndroidAppUtils.showLog(TAG, "progress: " + progress);

        AndroidAppUtils.showProgressDialog(mActivity, "", false);


        // Uses the address saved by discovery (host plus port 2000) when the local server is
        // reachable, otherwise the stored public hostname.
        String url = AppConstants.IS_LOCAL_SERVER_ALIVE ? "http://" + PreferenceManager.getInstance(mActivity).getLocalIPAddress() : PreferenceManager.getInstance(this).getPublicHostname();
        url += "/triggerdimcontrol";

        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        // The item encodes room, channel and level, e.g. room 7 at 40 gives item=7_on_off-2-40.
        urlBuilder.addQueryParameter("item", roomId + "_on_off-2-" + progress);
        url = urlBuilder.build().toString();
        Request request = new Request.Builder().url(url).header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                AndroidAppUtils.showLog(TAG, "request failed");
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                AndroidAppUtils.hideProgressDialog();
                String res = response.body().string();
                AndroidAppUtils.showLog(TAG, "response: " + res);
                // The controller can report problems in the body, so a body containing the
                // localized error text also counts as a failure.
                if (res.contains(mActivity.getString(R.string.error))) {
                    AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
                }
            }
        });
    }

    private void setRoomTemperature(int progress) {
        AndroidAppUtils.showProgressDialog(mActivity, "", false);


        String url = AppConstants.IS_LOCAL_SERVER_ALIVE ? "http://" + PreferenceManager.getInstance(mActivity).getLocalIPAddress() : PreferenceManager.getInstance(this).getPublicHostname();
        url += "/triggercolorcontrol";

        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        // The item encodes room and temperature, e.g. room 7 at 300 gives item=7_on_off-ct-300.
        urlBuilder.addQueryParameter("item", roomId + "_on_off-ct-" + progress);
        url = urlBuilder.build().toString();
        Request request = new Request.Builder().url(url).header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                AndroidAppUtils.showLog(TAG, "request failed");
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                AndroidAppUtils.hideProgressDialog();
                String res = response.body().string();
                AndroidAppUtils.showLog(TAG, "response: " + res);
                if (res.contains(mActivity.getString(R.string.error))) {
                    AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
                }
            }
        });
    }

    /**
     * Shows no progress dialog itself; the picker listener manages one around both color requests.
     */
    private void setColor(String type, int val) {
        String url = AppConstants.IS_LOCAL_SERVER_ALIVE ? "http://" + PreferenceManager.getInstance(mActivity).getLocalIPAddress() : PreferenceManager.getInstance(this).getPublicHostname();
        url += "/triggercolorcontrol";

        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        // The type is "hue" or "sat", e.g. hue 85 for room 7 gives item=7_on_off-hue-85.
        urlBuilder.addQueryParameter("item", roomId + "_on_off-" + type + "-" + val);
        url = urlBuilder.build().toString();
        Request request = new Request.Builder().url(url).header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                AndroidAppUtils.showLog(TAG, "request failed");
                AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String res = response.body().string();
                AndroidAppUtils.showLog(TAG, "response: " + res);
                if (res.contains(mActivity.getString(R.string.error))) {
                    AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
                }
            }
        });
    }
}
