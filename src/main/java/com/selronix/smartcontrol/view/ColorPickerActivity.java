/*
 * Lets the user pick a light colour and brightness and sends each change to the server as a
 * /triggerstep command. onCreate seeds the picker and brightness bar from intent extras. When a
 * colour selection ends, its hue is scaled to 0–255 and sent as step "3", and one second later its
 * saturation, also scaled to 0–255, is sent as step "4", each only when it differs enough from the
 * last value sent. Brightness goes out as step "1" when the seek bar is released. The last sent
 * hue and saturation are kept in fields shared by these callbacks.
 */
package com.selronix.smartcontrol.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ColorPickerActivity extends AppCompatActivity  {

    private static final String TAG = ColorPickerActivity.class.getSimpleName();
    private int colorcode;
    private boolean isFirstTime = false;
    private Long timestamp = 0l;
    private HSLColorPicker hslcolorPicker;
    /**
     * Last hue and saturation actually sent, in the 0–255 scale, used to skip small changes; both
     * start at 0.
     */
    private float hue,saturation,brightness;
    private SeekBar brightness_seekbar;
    private CustomTextView brightness_percent;

    private Activity mActivity;
    private Toolbar toolbar;
    private CustomTextView toolbar_title;
    private String did;
    private WebView webview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.color_picker_view);
        mActivity = this;
        /* initial toolbar and title view */
        toolbar = findViewById(R.id.toolbar);
        toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar_title.setText(R.string.settings);
        brightness_seekbar=findViewById(R.id.brightness_seekbar);

        brightness_percent=findViewById(R.id.brightness_percent);
        hslcolorPicker=findViewById(R.id.hslcolorPicker);
        if(getIntent().getExtras()!=null){
            String title = getIntent().getExtras().getString("title");
            AndroidAppUtils.showLog(TAG,"title: "+title);
            if(title!=null && !title.isEmpty())
                toolbar_title.setText(title);
            // The extras are expected together: "color_code" seeds the picker and "id" is the
            // device sent with every step.
            colorcode=getIntent().getExtras().getInt("color_code");
            isFirstTime=true;
            hslcolorPicker.setColor(colorcode);
            did=getIntent().getExtras().getString("id");
            boolean isdevicetype17=getIntent().getExtras().getBoolean("isdevicetype17");
            String brightness = getIntent().getExtras().getString("brightness");
            // The brightness range depends on device type: 0–100 when isdevicetype17 is set,
            // otherwise 0–254.
            if(isdevicetype17){
                brightness_seekbar.setMax(100);
                brightness_seek_max=100;
            }else{
                brightness_seekbar.setMax(254);
                brightness_seek_max = 254;
            }
            // The "brightness" extra must be a numeric string, since parseInt throws on null or
            // non-numeric input. For example, "127" on the 254 scale gives 127*100/254 = 50, shown
            // as "50 %".
            int percent =  (Integer.parseInt(brightness)*100)/brightness_seekbar.getMax();
            brightness_percent.setText(percent+" %");
            brightness_seekbar.setProgress(Integer.parseInt(brightness));

        }
        hslcolorPicker.setColorSelectionListener(new SimpleColorSelectionListener() {
            @Override
            public void onColorSelectionEnd(int color) {
                super.onColorSelectionEnd(color);
                AndroidAppUtils.showLog(TAG,"color selected: "+color);
                int alpha = Color.alpha(color);
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);

                float[] values = new float[3];

                // Only hue and saturation are used below; the alpha, RGB split and value component
                // are only computed or logged.
                Color.RGBToHSV(red,green, blue, values); // "values" now holds hue, saturation and value

                AndroidAppUtils.showLog(TAG,"values hsv: "+ Arrays.toString(values));


                final float hueValue = values[0];
                // Maps 0–360 degrees to 0–255; a hue of 180 gives 127.5, sent as 127 after the int
                // cast.
                float hue_scaled = (hueValue * 255 )/ 360;
                final float saturation_actual = (values[1] * 255);
                final float brightness_actual = values[2];
                AndroidAppUtils.showProgressDialog(mActivity,"",false);
               // Hue is sent only when it moves more than 5 from the last sent value. Because hue
               // starts at 0, a first selection scaling to 5 or less is not sent.
               if(Math.abs(hue-hue_scaled) > 5) {
                   triggerStep(did,"3",(int)hue_scaled);
                   hue = hue_scaled;
               }
                // The saturation step goes out a second after the hue step. The progress dialog
                // shown above is hidden only in this delayed task, so it stays up for that second.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Saturation is 0–1 scaled to 0–255, so 0.5 gives 127.5, sent as 127; it
                        // is sent only when it differs from the last sent value by more than 0.5.
                        if(Math.abs(saturation-saturation_actual) > 0.5) {

                            triggerStep(did,"4",(int)saturation_actual);
                            saturation = saturation_actual;
                        }
                        AndroidAppUtils.hideProgressDialog();
                    }
                }, 1000);
            }
        });

        brightness_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Updates the label while dragging without sending anything; the request goes out
                // once, when the touch ends.
                int percent =  (progress*100)/seekBar.getMax();
                brightness_percent.setText(percent+" %");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int percent =  (seekBar.getProgress()*100)/seekBar.getMax();
                brightness_percent.setText(percent+" %");
                triggerStep(did,"1",seekBar.getProgress());
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    int brightness_seek_max = 100;
    /**
     * Posts {"did", "didx", "state"} to /triggerstep, with state as a string. For example,
     * brightness 200 gives {"did":did,"didx":"1","state":"200"}. Only step "1" shows and hides its
     * own progress dialog here, because the colour listener manages the dialog for steps "3" and
     * "4".
     */
    private void triggerStep(String did, final String didx, int state) {
        if(didx.equals("1")){
            AndroidAppUtils.showProgressDialog(mActivity,"",false);
        }

        String hostname = AppConstants.IS_LOCAL_SERVER_ALIVE
                ?"http://"+PreferenceManager.getInstance(mActivity).getLocalIPAddress()
                :AppConstants.HOST_NAME;
        OkHttpClient client = new OkHttpClient();

        String url = HttpUrl.parse(hostname + "/triggerstep")
                .newBuilder()

                .build().toString();

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("did", did);
            jsonObject.put("didx", didx);
            jsonObject.put("state", ""+state);
            AndroidAppUtils.showLog(TAG, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        Request request = new Request.Builder()
                .url(url)
                .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                .post(body)
                .build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request1, IOException e) {
                AndroidAppUtils.showLog(TAG, "request failed");
                if(didx.equals("1")){
                    AndroidAppUtils.hideProgressDialog();
                }
                AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
            }

            @Override
            public void onResponse(Response response) throws IOException {

                if(didx.equals("1")){
                    AndroidAppUtils.hideProgressDialog();
                }
                String str_response = response.body().string();
                AndroidAppUtils.showLog(TAG,"response  "+str_response);
                if(response.isSuccessful()){

                    if(str_response.contains(mActivity.getString(R.string.success))) {

                    }
                    if (str_response.contains(mActivity.getString(R.string.error))){

                        AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));

                    }

                }

            }
        });

    }


}
