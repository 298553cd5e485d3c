/*
 * Shows one IP camera's recordings for a date and lets the user switch dates or fetch a clip.
 * onCreate wires the toolbar, list adapter and click handlers, then calls getCameraHistory, which
 * asks the hub on an OkHttp background thread and hands the body to parseResponse on the UI
 * thread. parseResponse refills two shared lists: datesList, later passed to HistoryDatesActivity,
 * and recordingsList, which backs the SimpleAdapter and supplies file names for downloads. A date
 * picked in HistoryDatesActivity comes back through onActivityResult, is stored in date and
 * triggers a fresh request, so date is the only state carried from one load to the next.
 */
package com.selronix.smartcontrol.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.iclasses.GlobalKeys;
import com.selronix.smartcontrol.model.DatesModel;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.utils.AppConstants;
import com.selronix.smartcontrol.videoDownload.DownlaodVideoAsyntask;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists one camera's recordings for a date (the newest by default) with their thumbnails. The
 * calendar icon picks another date through HistoryDatesActivity; a tap downloads the recording.
 */
public class IpCameraHistory extends AppCompatActivity {

    private static final String TAG = "IpCameraHistory";
    private static final String KEY_TEXT = "text";
    private Toolbar toolbar;
    private CustomTextView toolbar_title;
    private ImageView toolbar_right_icon;
    private CustomTextView date_tv;
    private ListView history_lv;
    /**
     * One map per row, holding the display text under KEY_TEXT, the file name and the thumbnail
     * data; the adapter and the click handler both read it by row position.
     */
    private ArrayList<Map<String, Object>> recordingsList = new ArrayList<>();
    /**
     * Dates offered to the picker, rebuilt on every successful load and sent as an extra when the
     * calendar icon is tapped.
     */
    private ArrayList<DatesModel> datesList = new ArrayList<>();
    private SimpleAdapter recordingsAdapter;
    /**
     * onActivityResult matches this code to tell the date picker's answer apart from other
     * results.
     */
    private int requestcode = 140;
    private String camId = "";
    /**
     * Empty until a date is picked, so the hub answers with the newest date's recordings.
     */
    private String date = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ip_camera_history);
        toolbar = findViewById(R.id.toolbar);
        toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        toolbar_right_icon = toolbar.findViewById(R.id.toolbar_right_icon);
        setSupportActionBar(toolbar);
        //get supported action bar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar_title.setText("Camera History");
        toolbar_right_icon.setImageResource(R.drawable.calendar);
        date_tv = findViewById(R.id.date_tv);
        history_lv = findViewById(R.id.history_lv);
        if (getIntent().getExtras() != null) {
            camId = getIntent().getExtras().getString("cam_id");
        }
        // Each row maps the image data to thumb_iv and the combined time and file name text to
        // time_tv; the separate file name entry in the map is not bound to any view.
        recordingsAdapter = new SimpleAdapter(this, recordingsList, R.layout.ip_camera_history_item,
                new String[]{GlobalKeys.KEY_RESPONSE_IMAGEDATA, KEY_TEXT}, new int[]{R.id.thumb_iv, R.id.time_tv});
        recordingsAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Only the thumbnail needs custom binding; returning false for the text view lets
                // SimpleAdapter set its text the default way.
                if (view instanceof ImageView) {
                    // imagedata is "data:image/jpeg;base64,<jpeg>"
                    String imageData = (String) data;
                    // Everything after the first comma is the Base64 payload, e.g. for
                    // "data:image/jpeg;base64,AAAA" the comma sits at index 22 and decoding starts
                    // at 23; with no comma indexOf gives -1 and the whole string is decoded.
                    byte[] bytes = Base64.decode(imageData.substring(imageData.indexOf(',') + 1), Base64.DEFAULT);
                    ((ImageView) view).setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    return true;
                }
                return false;
            }
        });
        history_lv.setAdapter(recordingsAdapter);
        history_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The URL uses the file name kept on its own in the row map, not the two-line
                // display text, together with the camera id from the intent.
                new DownlaodVideoAsyntask(IpCameraHistory.this).execute(getHostName() + GlobalKeys.KEY_GETIPCAMVIDEO
                        + "?id=" + camId + "&filename=" + recordingsList.get(position).get(GlobalKeys.KEY_RESPONSE_FILENAME));
            }
        });
        toolbar_right_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(IpCameraHistory.this, HistoryDatesActivity.class);
                i.putExtra("isFromIpCameraScreen", true);
                i.putExtra("datesList", datesList);
                startActivityForResult(i, requestcode);
            }
        });
        // The first request goes out with an empty date, so the hub chooses the date itself.
        getCameraHistory();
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

    /**
     * Either the local server or the default host.
     */
    private String getHostName() {
        if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
            return "http://" + PreferenceManager.getInstance(this).getLocalIPAddress();
        }
        return AppConstants.HOST_NAME;
    }

    private void getCameraHistory() {
        try {
            AndroidAppUtils.showProgressDialog(this, "", true);
            // The camera id is always sent; the date parameter is added only once the user has
            // picked one.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(getHostName() + GlobalKeys.KEY_GETIPCAMHISTORY).newBuilder();
            urlBuilder.addQueryParameter(GlobalKeys.PARAM_ID, camId);
            if (!date.isEmpty()) {
                urlBuilder.addQueryParameter(GlobalKeys.PARAM_DATE, date);
            }
            final Request request = new Request.Builder().url(urlBuilder.build())
                    .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).build();
            AndroidAppUtils.showLog(TAG, request.url() + ": url");
            // The callback runs off the UI thread; each outcome hides the progress dialog shown
            // above.
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    AndroidAppUtils.showLog(TAG, "request failed");
                    AndroidAppUtils.hideProgressDialog();
                    AndroidAppUtils.showToast(IpCameraHistory.this, getString(R.string.try_again));
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    AndroidAppUtils.hideProgressDialog();
                    // The body is read here on the call thread, before switching threads, and kept
                    // in a final string for the UI runnable.
                    final String msg = response.body().string();
                    AndroidAppUtils.showLog(TAG, "response: " + msg);
                    if (response.isSuccessful()) {
                        // parseResponse changes views and the adapter's list, so it must run on
                        // the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                parseResponse(msg);
                            }
                        });
                    } else {
                        AndroidAppUtils.showToast(IpCameraHistory.this, getString(R.string.try_again));
                    }
                }
            });
        } catch (Exception e) {
            // an unparseable host name ends here
            e.printStackTrace();
            AndroidAppUtils.hideProgressDialog();
            AndroidAppUtils.showToast(this, getString(R.string.try_again));
        }
    }

    private void parseResponse(String msg) {
        try {
            JSONObject object = new JSONObject(msg);
            // A top-level key equal to the error string resource means the hub refused; both lists
            // keep their previous contents.
            if (object.has(getString(R.string.error))) {
                AndroidAppUtils.showToast(this, getString(R.string.try_again));
                return;
            }
            // the dates offered by the calendar
            JSONArray filterDates = object.getJSONArray(GlobalKeys.KEY_RESPONSE_FILTERDATES);
            JSONArray filterDateTitles = object.getJSONArray(GlobalKeys.KEY_RESPONSE_FILTERDATETITLES);
            datesList.clear();
            // Dates and titles are paired by index, so titles must be at least as long as dates;
            // otherwise getString throws and the catch below leaves datesList partly filled.
            for (int i = 0; i < filterDates.length(); i++) {
                DatesModel datesModel = new DatesModel();
                datesModel.setId(filterDates.getString(i));
                datesModel.setDescr(filterDateTitles.getString(i));
                datesList.add(datesModel);
            }
            // Only while no date has been picked is the label taken from the first title; after a
            // pick, onActivityResult has already set it.
            if (date.isEmpty() && filterDateTitles.length() > 0) {
                date_tv.setText(filterDateTitles.getString(0));
            }
            recordingsList.clear();
            JSONArray activities = object.getJSONArray(GlobalKeys.KEY_RESPONSE_ACTIVITIES);
            for (int i = 0; i < activities.length(); i++) {
                JSONObject activity = activities.getJSONObject(i);
                Map<String, Object> recording = new HashMap<>();
                recording.put(KEY_TEXT, activity.getString(GlobalKeys.KEY_RESPONSE_TIME) + "\n"
                        + activity.getString(GlobalKeys.KEY_RESPONSE_FILENAME));
                recording.put(GlobalKeys.KEY_RESPONSE_FILENAME, activity.getString(GlobalKeys.KEY_RESPONSE_FILENAME));
                recording.put(GlobalKeys.KEY_RESPONSE_IMAGEDATA, activity.getString(GlobalKeys.KEY_RESPONSE_IMAGEDATA));
                recordingsList.add(recording);
            }
            // The adapter holds this same recordingsList object, so refilling it in place and
            // notifying is enough to redraw the rows.
            recordingsAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // A cancelled picker keeps the shown date.
        if (resultCode == RESULT_OK && reqCode == requestcode && data != null) {
            // The picker returns the hub's date value under "result" and its readable title under
            // "desc"; the value goes into the next request, the title straight to the label.
            date = data.getExtras().getString("result");
            date_tv.setText(data.getExtras().getString("desc"));
            getCameraHistory();
        }
    }
}
