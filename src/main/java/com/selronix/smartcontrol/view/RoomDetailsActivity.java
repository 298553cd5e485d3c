/*
 * Shows one room's live state. A server-sent-event stream from /getroomdetailsstream delivers JSON
 * snapshots, and parseResponse turns each into the room name, the room switch, the timing labels,
 * the camera and trigger lists and the device list. A separate /getroomanalytics request fills a
 * line chart through initGraph and setData. onResume opens the stream and, one second later,
 * requests the analytics; onPause closes the stream unless the camera flag is set. Flipping the
 * room switch sends /triggerquickbutton and stops stream parsing through the shared static
 * isNeedToParse until three seconds after the reply. Pulling to refresh recreates the activity, so
 * every fetch starts again from onCreate and onResume.
 */
package com.selronix.smartcontrol.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.here.oksse.OkSse;
import com.here.oksse.ServerSentEvent;
import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.adapter.CameraAdapter;
import com.selronix.smartcontrol.adapter.RoomDetailDeviceAdapter;
import com.selronix.smartcontrol.adapter.RoomDetailTriggerAdapter;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.customviews.NonScrollListView;
import com.selronix.smartcontrol.model.CameraModel;
import com.selronix.smartcontrol.model.RoomDetailDeviceModel;
import com.selronix.smartcontrol.model.RoomDetailTriggerModel;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.utils.AppConstants;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity shows details of room.
 */
public class RoomDetailsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static, so it outlives this instance. It holds the ID of the first device of type lock seen
     * in a device snapshot and is only set while empty; onDestroy sets it back to null.
     */
    public static String mlockid;
    /**
     * Static. It is overwritten with the id of each camera ui_object parsed, so it ends as the id
     * of the last such camera in key order; onDestroy clears it.
     */
    public static String doorBellCam;
    private static final String TAG = "RoomDetailsActivity";
    /**
     * Static gate read by the stream listener: while it is false, incoming messages are dropped.
     * onCheckedChanged sets it to false, triggerState sets it back three seconds after its request
     * ends, and onDestroy also sets it back.
     */
    public static boolean isNeedToParse = true;
    private CustomTextView configuration_tv, duration_tv, lastupdated_tv, screen_name_tv, toolbar_title;
    private Switch room_state_switch;
    private SwipeRefreshLayout refresh_layout;
    private NonScrollListView device_lv, trigger_lv, ipcam_lv;
    private RoomDetailDeviceAdapter roomDetailDeviceAdapter;
    private RoomDetailTriggerAdapter roomDetailTriggerAdapter;
    private CameraAdapter cameraAdapter;
    private OkHttpClient okHttpClient;
    private Activity mActivity;
    /**
     * Numeric part of the room extra, used for the stream, analytics, automation and color-picker
     * calls; it stays "0" when the intent carries no room_id.
     */
    private String roomId = "0";
    private ArrayList<RoomDetailDeviceModel> deviceList = new ArrayList<>();
    private ArrayList<RoomDetailTriggerModel> triggerList = new ArrayList<>();
    private ArrayList<CameraModel> cameraList = new ArrayList<>();
    private LineChart mChart;
    /**
     * X values, as floats, from the last analytics response. setData zooms and scrolls to the
     * final element, so the list must hold at least one value when the chart is built.
     */
    private ArrayList<Float> xAxis = new ArrayList<>();
    /**
     * Chart points. The list holds one more entry than the samples with a y, because the last
     * sample is repeated slightly to the right.
     */
    private ArrayList<Entry> yLineAxis = new ArrayList<>();
    private Toolbar toolbar;
    private int refreshUICount = 10;
    /**
     * Set once the camera list has been built from a snapshot, so later snapshots leave the camera
     * list and its adapter as they are.
     */
    private boolean isCameraAlreadySet = false;
    /**
     * room keeps the raw room_id extra, which is sent unchanged to /triggerquickbutton. roomState
     * holds the last "roomstate" string and drives both the switch and the "last on"/"last off"
     * label.
     */
    private String room = "", roomState = "";
    /**
     * If this is set when the activity resumes, onResume clears it and skips both fetches; while
     * it is set, onPause also leaves the stream open.
     */
    private boolean isCameraScreenOpened = false;
    private long ONE_HOUR_TIMESTAMP = 60 * 60 * 1000;
    private ImageView toolbar_right_icon2;
    private ScrollView scrollView;
    /**
     * Largest y seen in any analytics response since creation. It is only ever raised, and it
     * becomes the Y focus of the zoom in setData.
     */
    private int maxYValue = 0;
    /**
     * Set on every pause; while it is set, the scroll back to the top after camera and chart
     * updates is skipped.
     */
    private boolean isScreenPaused = false;

    // oksse variable
    private ServerSentEvent roomStreamDetailsEvent;
    private int retryCount = 0;
    /**
     * Marks a close requested by onPause so that the listener's onClosed does not show the retry
     * toast; the delayed analytics task in onResume clears it.
     */
    private boolean isConnectionClosed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_details);
        // One client shared by getRoomAnalytics and triggerState; the stream is opened through
        // OkSse instead.
        okHttpClient = new OkHttpClient();
        mActivity = RoomDetailsActivity.this;
        toolbar = findViewById(R.id.toolbar);
        room_state_switch = toolbar.findViewById(R.id.room_state_switch);
        toolbar_title = toolbar.findViewById(R.id.toolbar_title);

        room_state_switch.setVisibility(View.VISIBLE);
        device_lv = findViewById(R.id.device_lv);
        trigger_lv = findViewById(R.id.trigger_lv);
        ipcam_lv = findViewById(R.id.ipcam_lv);
        configuration_tv = findViewById(R.id.configuration_tv);
        duration_tv = findViewById(R.id.duration_tv);
        lastupdated_tv = findViewById(R.id.lastupdated_tv);
        refresh_layout = findViewById(R.id.refresh_layout);
        screen_name_tv = findViewById(R.id.screen_name_tv);
        scrollView = findViewById(R.id.scrollView);
        toolbar_right_icon2 = toolbar.findViewById(R.id.color);
        toolbar_right_icon2.setVisibility(View.VISIBLE);
        toolbar_right_icon2.setImageResource(R.drawable.paint);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent() != null) {
            room = getIntent().getStringExtra("room_id");
            // The room extra is split on underscores and only the first piece is kept, so
            // "12_kitchen" gives roomId "12". Without the extra, roomId stays "0" while room is
            // null.
            if (room != null)
                roomId = room.split("_")[0];
            title = getIntent().getStringExtra("title");
            // The visible room name comes from the stream's "name" field, written into
            // screen_name_tv by parseResponse.
            toolbar_title.setText("");
            // Opening the camera only when savedInstanceState is null stops a recreate, such as
            // the one onRefresh starts, from launching the camera screen again for the same
            // doorbell intent.
            if (savedInstanceState == null && getIntent().getStringExtra("doorbell") != null) {
                AndroidAppUtils.showLog(TAG, roomId + "doorbell event" + getIntent().getStringExtra("doorbell"));
                startActivity(new Intent(mActivity, CameraVideoActivity.class).putExtra("room_id", roomId));
            }
        }

        // Each adapter is bound to the list object that the parsers clear and refill in place, so
        // after a parse it only needs notifyDataSetChanged.
        roomDetailDeviceAdapter = new RoomDetailDeviceAdapter(mActivity, deviceList);
        device_lv.setAdapter(roomDetailDeviceAdapter);
        roomDetailTriggerAdapter = new RoomDetailTriggerAdapter(mActivity, triggerList);
        trigger_lv.setAdapter(roomDetailTriggerAdapter);
        // Created here but attached to ipcam_lv only once the first camera snapshot has been
        // parsed.
        cameraAdapter = new CameraAdapter(mActivity, cameraList);

        configuration_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the automation screen for this room, passing the numeric roomId and the
                // title extra.
                mActivity.startActivity(new Intent(mActivity, AutomationDetails.class).putExtra("auto_id", roomId).putExtra("auto_name", title));
            }
        });

        // This activity's onRefresh recreates the whole screen rather than refetching in place.
        refresh_layout.setOnRefreshListener(RoomDetailsActivity.this);

        toolbar_right_icon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // roomhue, roomsat and roombri hold whatever the latest snapshot provided, or
                // empty strings if none has arrived yet.
                mActivity.startActivity(new Intent(mActivity, RoomColorPickerActivity.class)
                .putExtra("title", title).putExtra("id", roomId)
                        .putExtra("hue", roomhue).putExtra("sat", roomsat).putExtra("bri",roombri));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow just closes this screen; other menu items go to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Called when activity is getting visible to user interaction.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {

            // A set flag is used up by one resume: it is cleared and neither the stream nor the
            // analytics are requested, so the stream that onPause left open keeps running.
            if (isCameraScreenOpened) {
                isCameraScreenOpened = false;
                return;

            }
        }catch (Exception e)
        {
            e.printStackTrace();
            return ;
        }
        try {
            // The handler is created on the main thread here, so the delayed task also runs there.
            // It starts the analytics request one second after the stream is opened.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared just before the analytics fetch, so any stream close after this
                    // point shows the retry toast.
                    isConnectionClosed = false;
                    getRoomAnalytics();
                }
            }, 1000);
            // Shows a progress dialog and opens the room stream; the listener hides the dialog
            // when the connection opens or closes.
            getOverViewDetails();
        }
        catch (Exception e){
            // Any exception while scheduling or opening the stream hides the dialog and shows a
            // retry toast instead of crashing the resume.
            AndroidAppUtils.hideProgressDialog();
            AndroidAppUtils.showToast(mActivity, getString(R.string.try_again));
        }
    }

    /**
     * Called when activity is partially obscured by another activity and no longer in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Once set, camera and chart updates no longer scroll the page to the top.
        isScreenPaused = true;


        /**
         * Zoom out for line chart
         */
        if (mChart != null) {
            // setData zooms in again, relative to the current zoom, each time the chart is rebuilt
            // on a later resume; this call runs on every pause before that happens.
            mChart.zoom(0, 0, 0, 0);
            mChart.invalidate();
        }

        /*Close the room stream unless the camera screen is open*/
        if (!isCameraScreenOpened) {
            // Marked as intended before closing, so the listener's onClosed hides the dialog
            // without the retry toast.
            isConnectionClosed = true;
            if (roomStreamDetailsEvent != null)
                roomStreamDetailsEvent.close();
            // Cleared even when it was already null, so the next onResume always builds a new
            // stream.
            roomStreamDetailsEvent = null;

        }
    }

    /**
     * Fetching room information
     * route to use - /getroomdetailsstream
     * params - id: room id
     */
    private void getOverViewDetails() {
        AndroidAppUtils.showLog(TAG, "fetching room details");

        // The dialog is modal and stays up until the stream's onOpen or onClosed hides it.
        AndroidAppUtils.showProgressDialog(mActivity, "", false);

        String hostName = AppConstants.IS_LOCAL_SERVER_ALIVE ? "http://" + PreferenceManager.getInstance(RoomDetailsActivity.this).getLocalIPAddress() : PreferenceManager.getInstance(RoomDetailsActivity.this).getPublicHostname();
        // HttpUrl.parse returns null for a malformed base, which makes newBuilder throw;
        // onResume's catch then hides the dialog and shows a toast.
        HttpUrl.Builder httpBuider = HttpUrl.parse(hostName + "/getroomdetailsstream").newBuilder();

        // addQueryParameter encodes the value, so roomId "12" gives a URL ending in
        // "/getroomdetailsstream?id=12".
        httpBuider.addQueryParameter("id", roomId);
        String url = httpBuider.build().toString();
        AndroidAppUtils.showLog(TAG, "url for details: " + url);

        // Built with the okhttp3 Request type that OkSse takes; the other two calls use the
        // com.squareup.okhttp client and its own Request class.
        Request request = new Request.Builder()
                .url(url)
                .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                .build();

        // Each message is one complete JSON snapshot of the room; the listener below filters it
        // and passes it on.
        roomStreamDetailsEvent = new OkSse().newServerSentEvent(request, new ServerSentEvent.Listener() {
            @Override
            public void onOpen(ServerSentEvent sse, Response response) {
                AndroidAppUtils.showLog(TAG, "connection open");
                // Hides the dialog shown in getOverViewDetails once the server accepts the stream.
                AndroidAppUtils.hideProgressDialog();
            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, final String message) {

                // Messages that arrive while a switch change is pending are discarded, so a
                // snapshot sent before the change cannot set the switch back to the old state.
                if (isNeedToParse) {
                    AndroidAppUtils.showLog(TAG, "message received " + message);
                    // A message whose text contains the localized error string is treated as a
                    // failure: only a retry toast is shown and nothing is parsed.
                    if (message.contains(getString(R.string.error))) {
                        AndroidAppUtils.showToast(mActivity, getString(R.string.try_again));
                    } else {
                        // Parsing writes to views and to lists backed by adapters, so it is posted
                        // to the UI thread rather than run in this callback.
                        RoomDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                parseResponse(message);
                            }
                        });
                    }
                }
            }

            @Override
            public void onComment(ServerSentEvent sse, String comment) {
            }

            // Returning false ignores any retry interval sent by the server.
            @Override
            public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                // return true to use the new retry time received by SSE
                return false;
            }

            // Returning false ends the stream on an error instead of reconnecting; the screen then
            // waits for the next resume or refresh.
            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response) {
                // return true to retry, false to stop
                return false;
            }

            @Override
            public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                // No substitute request is supplied for a retry.
                return null;
            }

            @Override
            public void onClosed(ServerSentEvent sse) {

                // The dialog is hidden on every close, so it cannot stay up after a stream that
                // never opened.
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showLog(TAG, "connection closed");
                // The toast appears only when onPause did not request the close, for example when
                // the server ends the stream.
                if (!isConnectionClosed) {
                    AndroidAppUtils.showToast(mActivity, getString(R.string.try_again));
                }
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the statics so that the next instance starts without a lock id or doorbell camera
        // and with parsing enabled.
        doorBellCam = null;

        mlockid = null;
        isNeedToParse = true;
        // Closes every stream registered in the app-wide AppConstants.serverSentEvents list and
        // then empties it. roomStreamDetailsEvent is not added to that list here; onPause closes
        // it.
        for (int i = 0; i < AppConstants.serverSentEvents.size(); i++) {
            AppConstants.serverSentEvents.get(i).close();
        }
        AppConstants.serverSentEvents.clear();
    }

    private void parseResponse(final String response) {
        try {
            // Each top-level field is read only when present, so a partial snapshot leaves the
            // other views and values as they were.
            JSONObject mainObject = new JSONObject(response);
            /**
             * Fetch screen title.
             */
            if (mainObject.has("name")) {
                // The "name" field fills the visible heading while the toolbar title stays empty.
                String name = mainObject.getString("name");
                screen_name_tv.setText(name);
            }


                // The room color values are kept as raw strings and are only passed as extras to
                // the color picker.
                if (mainObject.has("roombri")) {
                    roombri = mainObject.getString("roombri");
                    AndroidAppUtils.showLog(TAG, "room brightness: " + roombri);
                }
                if (mainObject.has("roomhue")) {
                    roomhue = mainObject.getString("roomhue");
                    AndroidAppUtils.showLog(TAG, "room hue: " + roomhue);
                }
                if (mainObject.has("roomsat")) {
                    roomsat = mainObject.getString("roomsat");
                    AndroidAppUtils.showLog(TAG, "room sat: " + roomsat);
                }

                /**
                 * Get state of room
                 */
            if (mainObject.has("roomstate")) {
                // roomState must be updated before roomstats below, because the "last on"/"last
                // off" prefix is chosen from it.
                roomState = mainObject.getString("roomstate");
                // The listener is detached while the switch is set from the snapshot; otherwise
                // setChecked would call onCheckedChanged and send a trigger request back to the
                // server.
                room_state_switch.setOnCheckedChangeListener(null);
                // Only the text "false", in any case, unchecks the switch; any other value,
                // including an empty string, checks it.
                if (roomState.equalsIgnoreCase("false")) {
                    room_state_switch.setChecked(false);
                } else {
                    room_state_switch.setChecked(true);
                }
                room_state_switch.setOnCheckedChangeListener(this);
            }
            /**
             * Get room last updated time and duration
             */
            if (mainObject.has("roomstats")) {
                JSONObject roomStatsObject = mainObject.getJSONObject("roomstats");

                if (roomStatsObject.has("lastupdated")) {
                    // If this snapshot has no roomstate, the prefix uses an earlier value; if no
                    // value has arrived, roomState is "" and the label reads "last on".
                    if (roomState.equalsIgnoreCase("false"))
                        lastupdated_tv.setText("last off " + roomStatsObject.getString("lastupdated"));
                    else
                        lastupdated_tv.setText("last on " + roomStatsObject.getString("lastupdated"));

                }
                // The duration string is shown as received, with no formatting.
                if (roomStatsObject.has("duration")) {
                    String lastUpdatedTime = roomStatsObject.getString("duration");
                    duration_tv.setText(lastUpdatedTime);
                }
            }
            // Triggers are parsed before devices. A JSONException anywhere stops the rest, so a
            // malformed trigger block leaves the device list as it was.
            parseTriggerResponse(mainObject);
            parseDeviceResponse(mainObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * title holds the title extra from the intent. The other three start empty and take the latest
     * snapshot's roombri, roomhue and roomsat.
     */
    String title = "", roombri = "", roomhue = "", roomsat = "";


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Parsing is paused first so that stream snapshots cannot overwrite the switch while the
        // request runs.
        isNeedToParse = false;
        // The new state is the opposite of the last reported roomState, not isChecked: roomState
        // "false" sends "on", and anything else, such as "true" or "", sends "off".
        String state = roomState.equalsIgnoreCase("false") ? "on" : "off";
        triggerState(state);
    }

    /**
     * parse response for Trigger option
     *
     * @param mainObject
     * @throws JSONException
     */
    private void parseTriggerResponse(JSONObject mainObject) throws JSONException {
        if (mainObject.has("triggers")) {
            // Trigger entries from all categories share one list, which is cleared once here and
            // then filled category by category; keys not handled below are ignored.
            triggerList.clear();
            JSONObject triggerObject = mainObject.getJSONObject("triggers");

            /**
             * Fetching data for Camera.
             */
            if (triggerObject.has("ip_camera")) {
                // The camera block is built only once per activity instance; later snapshots log
                // and skip it even if their cameras differ.
                if (!isCameraAlreadySet) {
                    AndroidAppUtils.showLog(TAG, "notifying camera adapter ");
                    cameraList.clear();

                    JSONObject deviceObject = triggerObject.getJSONObject("ip_camera");
                    // Each key becomes the camera's didx, tagged with this roomId. Name, id and
                    // typename come from its ui_object when present.
                    Iterator<String> iterator = deviceObject.keys();
                    while (iterator.hasNext()) {
                        CameraModel model = new CameraModel();
                        String key = iterator.next();
                        model.setDidx(key);
                        model.setRoomId(roomId);
                        JSONObject dataObject = deviceObject.getJSONObject(key);
                        if (dataObject.has("ui_object")) {
                            JSONObject uiObject = dataObject.getJSONObject("ui_object");
                            if (uiObject.has("name")) {
                                model.setName(uiObject.getString("name"));
                            }
                            // Besides filling the model, each camera id replaces the static
                            // doorBellCam.
                            if (uiObject.has("id")) {
                                doorBellCam = uiObject.getString("id");
                                model.setId(uiObject.getString("id"));
                            }
                            if (uiObject.has("typename")) {
                                model.setType(uiObject.getString("typename"));
                            }
                        }
                        cameraList.add(model);
                    }

                    /*Adding camera to UI */
                    RoomDetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AndroidAppUtils.showLog(TAG, cameraList.size() + " size camera");
                            // parseResponse already runs on the UI thread, so this task runs at
                            // once. Attaching the adapter here, not in onCreate, keeps the camera
                            // list empty until this first build.
                            isCameraAlreadySet = true;
                            ipcam_lv.setAdapter(cameraAdapter);
                            // Skipped once the screen has been paused, so a background update does
                            // not move the page.
                            if (!isScreenPaused)
                                scrollView.smoothScrollTo(0, 0);
                        }
                    });
                } else {
                    AndroidAppUtils.showLog(TAG, "skipping notifying camera adapter");
                }
            }

            /**
             * Fetching data for door_sensor type.
             */
            if (triggerObject.has("door_sensor")) {
                // For each door sensor, the key becomes the trigger id, and typename, name and the
                // state's value and timestamp are copied when present.
                JSONObject deviceObject = triggerObject.getJSONObject("door_sensor");
                Iterator<String> iterator = deviceObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    RoomDetailTriggerModel model = new RoomDetailTriggerModel();
                    model.setId(key);
                    JSONObject dataObject = deviceObject.getJSONObject(key);

                    if (dataObject.has("typename")) {
                        model.setTypename(dataObject.getString("typename"));
                    }

                    if (dataObject.has("name")) {
                        model.setName(dataObject.getString("name"));
                    }

                    if (dataObject.has("state")) {
                        JSONObject stateObject = dataObject.getJSONObject("state");
                        if (stateObject.has("value")) {
                            model.setValue(stateObject.getString("value"));
                        }
                        if (stateObject.has("lastupdated")) {
                            model.setLastupdated(stateObject.getString("lastupdated"));
                        }
                    }
                    triggerList.add(model);
                }
                // The list is sorted again after each category, by name and ignoring case, so
                // after the last category the order is alphabetical across all of them; for
                // example "Smoke" added before "door" ends as "door", "Smoke".
                RoomDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Collections.sort(triggerList, new Comparator<RoomDetailTriggerModel>() {
                            @Override
                            public int compare(RoomDetailTriggerModel o1, RoomDetailTriggerModel o2) {
                                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                            }
                        });
                        roomDetailTriggerAdapter.notifyDataSetChanged();
                    }
                });
            }

            /**
             * Fetching data for smoke_sensor type
             */
            if (triggerObject.has("smoke_sensor")) {
                // Smoke sensors read the same fields as door sensors: typename, name, and the
                // value and timestamp of state.
                JSONObject deviceObject = triggerObject.getJSONObject("smoke_sensor");
                Iterator<String> iterator = deviceObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    RoomDetailTriggerModel model = new RoomDetailTriggerModel();
                    model.setId(key);
                    JSONObject dataObject = deviceObject.getJSONObject(key);
                    if (dataObject.has("typename")) {
                        model.setTypename(dataObject.getString("typename"));
                    }
                    if (dataObject.has("name")) {
                        model.setName(dataObject.getString("name"));

                    }
                    if (dataObject.has("state")) {
                        JSONObject stateObject = dataObject.getJSONObject("state");
                        if (stateObject.has("value")) {
                            model.setValue(stateObject.getString("value"));
                        }
                        if (stateObject.has("lastupdated")) {
                            model.setLastupdated(stateObject.getString("lastupdated"));
                        }
                    }


                    triggerList.add(model);
                }
                RoomDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Collections.sort(triggerList, new Comparator<RoomDetailTriggerModel>() {
                            @Override
                            public int compare(RoomDetailTriggerModel o1, RoomDetailTriggerModel o2) {
                                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                            }
                        });
                        roomDetailTriggerAdapter.notifyDataSetChanged();
                    }
                });

            }

            /**
             * Fetching data for ghspeaker type
             */
            if (triggerObject.has("ghspeaker")) {
                // Entries of this category read the same fields as door sensors.
                JSONObject deviceObject = triggerObject.getJSONObject("ghspeaker");
                Iterator<String> iterator = deviceObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    RoomDetailTriggerModel model = new RoomDetailTriggerModel();
                    model.setId(key);
                    JSONObject dataObject = deviceObject.getJSONObject(key);
                    if (dataObject.has("typename")) {
                        model.setTypename(dataObject.getString("typename"));
                    }
                    if (dataObject.has("name")) {
                        model.setName(dataObject.getString("name"));

                    }
                    if (dataObject.has("state")) {
                        JSONObject stateObject = dataObject.getJSONObject("state");
                        if (stateObject.has("value")) {
                            model.setValue(stateObject.getString("value"));
                        }
                        if (stateObject.has("lastupdated")) {
                            model.setLastupdated(stateObject.getString("lastupdated"));
                        }
                    }
                    triggerList.add(model);
                }
                RoomDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Collections.sort(triggerList, new Comparator<RoomDetailTriggerModel>() {
                            @Override
                            public int compare(RoomDetailTriggerModel o1, RoomDetailTriggerModel o2) {
                                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                            }
                        });
                        roomDetailTriggerAdapter.notifyDataSetChanged();
                    }
                });
            }

            /**
             * Fetching data for hue_motion_sensor type
             */
            if (triggerObject.has("hue_motion_sensor")) {
                // Hue motion sensors may also carry state2 and state3, whose values and timestamps
                // go into the model's second and third value and lastupdated slots.
                JSONObject deviceObject = triggerObject.getJSONObject("hue_motion_sensor");
                Iterator<String> iterator = deviceObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    RoomDetailTriggerModel model = new RoomDetailTriggerModel();
                    model.setId(key);
                    JSONObject dataObject = deviceObject.getJSONObject(key);
                    if (dataObject.has("typename")) {
                        model.setTypename(dataObject.getString("typename"));
                    }
                    if (dataObject.has("name")) {
                        model.setName(dataObject.getString("name"));

                    }
                    if (dataObject.has("state")) {
                        JSONObject stateobject = dataObject.getJSONObject("state");
                        if (stateobject.has("value")) {
                            model.setValue(stateobject.getString("value"));
                        }
                        if (stateobject.has("lastupdated")) {
                            model.setLastupdated(stateobject.getString("lastupdated"));
                        }
                    }
                    // Each extra state block is optional and is read on its own, so a sensor can
                    // have state3 without state2.
                    if (dataObject.has("state2")) {
                        JSONObject stateobject2 = dataObject.getJSONObject("state2");
                        if (stateobject2.has("value")) {
                            model.setValue2(stateobject2.getString("value"));
                        }
                        if (stateobject2.has("lastupdated")) {
                            model.setLastupdated2(stateobject2.getString("lastupdated"));
                        }
                    }
                    if (dataObject.has("state3")) {
                        JSONObject stateobject3 = dataObject.getJSONObject("state3");
                        if (stateobject3.has("value")) {
                            model.setValue3(stateobject3.getString("value"));
                        }
                        if (stateobject3.has("lastupdated")) {
                            model.setLastupdated3(stateobject3.getString("lastupdated"));
                        }
                    }
                    triggerList.add(model);
                }
                RoomDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Collections.sort(triggerList, new Comparator<RoomDetailTriggerModel>() {
                            @Override
                            public int compare(RoomDetailTriggerModel o1, RoomDetailTriggerModel o2) {
                                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                            }
                        });
                        roomDetailTriggerAdapter.notifyDataSetChanged();
                    }
                });
            }
            // Temperature sensors read the same three state blocks as hue motion sensors and are
            // sorted into the same shared list.
            if (triggerObject.has("temperature_sensor")) {
                JSONObject deviceObject = triggerObject.getJSONObject("temperature_sensor");
                Iterator<String> iterator = deviceObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    RoomDetailTriggerModel model = new RoomDetailTriggerModel();
                    model.setId(key);
                    JSONObject dataObject = deviceObject.getJSONObject(key);
                    if (dataObject.has("typename")) {
                        model.setTypename(dataObject.getString("typename"));
                    }
                    if (dataObject.has("name")) {
                        model.setName(dataObject.getString("name"));

                    }
                    if (dataObject.has("state")) {
                        JSONObject stateobject = dataObject.getJSONObject("state");
                        if (stateobject.has("value")) {
                            model.setValue(stateobject.getString("value"));
                        }
                        if (stateobject.has("lastupdated")) {
                            model.setLastupdated(stateobject.getString("lastupdated"));
                        }

                    }
                    if (dataObject.has("state2")) {
                        JSONObject stateobject2 = dataObject.getJSONObject("state2");
                        if (stateobject2.has("value")) {
                            model.setValue2(stateobject2.getString("value"));
                        }
                        if (stateobject2.has("lastupdated")) {
                            model.setLastupdated2(stateobject2.getString("lastupdated"));
                        }
                    }
                    if (dataObject.has("state3")) {
                        JSONObject stateobject3 = dataObject.getJSONObject("state3");
                        if (stateobject3.has("value")) {
                            model.setValue3(stateobject3.getString("value"));
                        }
                        if (stateobject3.has("lastupdated")) {
                            model.setLastupdated3(stateobject3.getString("lastupdated"));
                        }
                    }
                    triggerList.add(model);
                }
                // This sort runs after the last category, so it fixes the final order of the whole
                // trigger list.
                RoomDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Collections.sort(triggerList, new Comparator<RoomDetailTriggerModel>() {
                            @Override
                            public int compare(RoomDetailTriggerModel o1, RoomDetailTriggerModel o2) {
                                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                            }
                        });
                        roomDetailTriggerAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }


    /**
     * parsing device option response
     *
     * @param mainObject
     * @throws JSONException
     */
    private void parseDeviceResponse(JSONObject mainObject) throws JSONException {
        if (mainObject.has("devices")) {
            // Cleared only when the snapshot has a devices object, so a snapshot without one keeps
            // the previous list.
            deviceList.clear();

            JSONObject devicesObject = mainObject.getJSONObject("devices");
            Iterator<String> iterator = devicesObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                RoomDetailDeviceModel model = new RoomDetailDeviceModel();
                AndroidAppUtils.showLog(TAG, "device key: " + key);
                JSONObject deviceObject = devicesObject.getJSONObject(key);
                AndroidAppUtils.showLog(TAG, "device key === " + deviceObject.toString());
                // The device's key in the devices object becomes its didx.
                model.setDidx(key);
                // The whole device object is serialized and searched, so "hagroomaction" anywhere
                // in it, as a key or a value at any depth, marks it as an action device.
                if (deviceObject.toString().contains("hagroomaction")) {
                    model.setActionType(true);

                }
                if (deviceObject.has("HagBinary")) {
                    model.setHagBinary(deviceObject.getString("HagBinary"));
                }
                if (deviceObject.has("Data")) {
                    JSONObject dataObject = deviceObject.getJSONObject("Data");
                    if (dataObject.has("ID")) {
                        model.setID(dataObject.getString("ID"));
                    }
                    if (dataObject.has("Name")) {
                        model.setName(dataObject.getString("Name"));
                    }
                    if (dataObject.has("LastActiveEpoch")) {
                        model.setLastActiveEpoch(dataObject.getString("LastActiveEpoch"));
                    }
                    if (dataObject.has("RemoteType")) {
                        AndroidAppUtils.showLog(TAG, "remotetype: " + dataObject.getString("RemoteType"));
                        model.setRemoteType(dataObject.getString("RemoteType"));
                    }
                    // This runs after RemoteType, so a non-empty MitvAddress replaces any
                    // RemoteType with "tv"; an empty address leaves RemoteType as read.
                    if (dataObject.has("MitvAddress")) {
                        if (!dataObject.getString("MitvAddress").isEmpty()) {
                            model.setRemoteType("tv");
                        }
                    }
                    if (dataObject.has("Type")) {
                        if (dataObject.getString("Type").equalsIgnoreCase("lock")) {

                            model.setLockType(dataObject.getString("Type"));
                            // Only the first lock found keeps its ID. Once mlockid is set, later
                            // locks in this or later snapshots, in this or another instance, do
                            // not replace it until onDestroy clears it.
                            if (TextUtils.isEmpty(mlockid))

                            {
                                mlockid = model.getID();
                                AndroidAppUtils.showLog(TAG, " mLockidroom == mlockid: " + mlockid);
                            }
                        }
                    }
                }
                if (deviceObject.has("DeviceValues")) {
                    JSONObject deviceValueObject = deviceObject.getJSONObject("DeviceValues");
                    Iterator<String> deviceValueKey = deviceValueObject.keys();
                    // Each DeviceValues entry has an index key plus Type and Value; entries
                    // missing either Type or Value are skipped entirely.
                    while (deviceValueKey.hasNext()) {
                        String key1 = deviceValueKey.next();
                        JSONObject keyObject = deviceValueObject.getJSONObject(key1);
                        if (keyObject.has("Type") && keyObject.has("Value")) {
                            String keyType = keyObject.getString("Type");
                            String keyValue = keyObject.getString("Value");
                            // SpeedValue is taken from any entry that has one, whatever its Type,
                            // and a later entry overwrites an earlier one.
                            if (keyObject.has("SpeedValue")) {
                                model.setSpeedValue(keyObject.getString("SpeedValue"));
                            }
                            // The Type code decides which model slot receives the entry's key as
                            // its index and its Value. Codes not listed are ignored, and a later
                            // entry with the same code overwrites an earlier one. For example,
                            // {"3":{"Type":"18","Value":"40"}} gives brightness index "3" and
                            // brightness "40".
                            switch (keyType) {
                                case "1":
                                case "45":
                                    model.setToggleIndex(key1);
                                    model.setToggleValue(keyValue);
                                    break;
                                case "18":
                                    model.setBrightnessIndex(key1);
                                    model.setBrightness(keyValue);

                                    break;
                                // Fills the same slot as "18" but also sets setType17 on the
                                // model.
                                case "17":
                                    model.setBrightnessIndex(key1);
                                    model.setBrightness(keyValue);
                                    model.setType17(true);
                                    break;
                                case "31":
                                    model.setHueIndex(key1);
                                    model.setHue(keyValue);
                                    break;
                                case "32":
                                    model.setSaturationIndex(key1);
                                    model.setSaturation(keyValue);

                                    break;

                            }
                        }
                    }
                }
                deviceList.add(model);
            }
            // Sorted by name, ignoring case, before the adapter is told that the list changed.
            RoomDetailsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Collections.sort(deviceList, new Comparator<RoomDetailDeviceModel>() {
                        @Override
                        public int compare(RoomDetailDeviceModel o1, RoomDetailDeviceModel o2) {
                            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                        }
                    });
                    roomDetailDeviceAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Calling room Analytics for getting details to build line chart
     * Route to use - /getroomanalytics
     * parameter - room : room_id
     */
    private void getRoomAnalytics() {
        // Shown for the whole request; the failure, response and exception paths below each hide
        // it.
        AndroidAppUtils.showProgressDialog(mActivity, "", false);

        String hostName = AppConstants.IS_LOCAL_SERVER_ALIVE ? "http://" + PreferenceManager.getInstance(mActivity).getLocalIPAddress() : PreferenceManager.getInstance(RoomDetailsActivity.this).getPublicHostname();

        // Without an auth header name or token, no request is made.
        if (AppConstants.KEY_AUTH_KEY == null || AppConstants.AUTH_TOKEN == null) {
            AndroidAppUtils.showLog(TAG, "Auth is null");
            return;
        }
        com.squareup.okhttp.Request request;
        try {
            // HttpUrl.parse returns null for a malformed base, so newBuilder throws a
            // NullPointerException. Both that and an IllegalArgumentException while building the
            // request hide the dialog and abandon the fetch.
            HttpUrl.Builder httpBuider = HttpUrl.parse(hostName + "/getroomanalytics").newBuilder();
            // Sends the numeric roomId under the parameter name "room".
            httpBuider.addQueryParameter("room", roomId);
            String url = httpBuider.build().toString();

            request = new com.squareup.okhttp.Request.Builder()
                    .url(url)
                    .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                    .build();
            AndroidAppUtils.showLog(TAG, request.url() + ": url");
        } catch (NullPointerException e) {
            AndroidAppUtils.showLog(TAG, "getRoomAnalytics" + e.getMessage());
            AndroidAppUtils.hideProgressDialog();
            return;
        } catch (IllegalArgumentException e) {
            AndroidAppUtils.showLog(TAG, "getRoomAnalytics" + e.getMessage());
            AndroidAppUtils.hideProgressDialog();
            return;
        }
        // The call is asynchronous and both callbacks run on an OkHttp worker thread, which is why
        // every view change is posted to the UI thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                RoomDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the pull-to-refresh spinner whether the request fails or succeeds.
                        refresh_layout.setRefreshing(false);
                    }
                });
                AndroidAppUtils.showLog(TAG, "request failed");
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                AndroidAppUtils.hideProgressDialog();
                RoomDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh_layout.setRefreshing(false);
                    }
                });
                // The body is read on the worker thread; a JSON array of objects with x and y is
                // expected.
                String resp = response.body().string();
                AndroidAppUtils.showLog(TAG, "response: " + resp);
                // A body containing the localized error text only shows a retry toast and leaves
                // the chart as it was.
                if (resp.contains(mActivity.getString(R.string.error))) {
                    AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
                } else {
                    // the chart draws from xAxis and yLineAxis: refill them on the UI thread
                    RoomDetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // A body that is not a JSON array throws here, and the catch
                                // leaves both lists and the chart as they were.
                                JSONArray respObject = new JSONArray(resp);
                                // An empty array keeps the previous series and skips initGraph.
                                if (respObject.length() > 0) {
                                    xAxis.clear();
                                    yLineAxis.clear();
                                    for (int i = 0; i < respObject.length(); i++) {
                                        JSONObject object = respObject.getJSONObject(i);
                                        if (object.has("x")) {
                                            // x is read as a long and stored as a float; the axis
                                            // formatter later treats it as milliseconds since the
                                            // epoch.
                                            float xAxisValue = object.getLong("x");
                                            // This formatter is used only for the log line below.
                                            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm:ss");
                                            xAxis.add(xAxisValue);
                                            if (object.has("y")) {
                                                int y = object.getInt("y");
                                                // Only raises the running maximum, so it stays at
                                                // the largest y from any earlier response too.
                                                if (maxYValue < y)
                                                    maxYValue = y;
                                                AndroidAppUtils.showLog(TAG, "yaxis: " + xAxisValue + " " + sdf.format(xAxisValue) + " " + object.getInt("y"));
                                                yLineAxis.add(new Entry(xAxisValue, y));
                                            }
                                            // The last sample is repeated 100000 ms further right:
                                            // a final sample with x=500000 and y=3 adds a second
                                            // entry at x=600000, y=3. If that last object has no
                                            // y, getInt throws and the catch drops the update
                                            // after both lists were already cleared.
                                            if (i == respObject.length() - 1)
                                                yLineAxis.add(new Entry(xAxisValue + 100000f, object.getInt("y")));
                                        }
                                    }
                                    AndroidAppUtils.showLog(TAG, xAxis.size() + " sizee" + yLineAxis.size());
                                    // The code is already on the UI thread here, so this runs at
                                    // once; the chart is rebuilt only after both lists are
                                    // complete.
                                    RoomDetailsActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            initGraph();
                                            if (!isScreenPaused)
                                                scrollView.smoothScrollTo(0, 0);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

    }

    private void initGraph() {
        // Looked up each time the chart is built. This also sets mChart, which onPause checks
        // before resetting the zoom.
        mChart = findViewById(R.id.line_chart);

        mChart.getDescription().setEnabled(true);
        mChart.getDescription().setText("Usage");
        // enable touch gestures
        mChart.setTouchEnabled(true);

        // A high friction coefficient lets a drag keep scrolling briefly after the finger lifts.
        mChart.setDragDecelerationFrictionCoef(0.9f);
        mChart.setDrawGridBackground(false);

        mChart.setHighlightPerDragEnabled(false);

        // Together with the axis minimum set below, this keeps the Y range starting at 0.
        mChart.getAxisLeft().setStartAtZero(true);


        // set an alternative background color
        mChart.setBackgroundColor(getResources().getColor(R.color.white));
        // setData needs mChart set and the point lists filled. It runs before the axes are styled,
        // and invalidate then asks for a redraw.
        setData();
        mChart.invalidate();


        // This local XAxis is also named xAxis and hides the list field inside this method;
        // setData, a separate method, still reads the field.
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/roboto_regular.ttf");
        xAxis.setTypeface(tf);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setCenterAxisLabels(true);
        xAxis.setLabelRotationAngle(10f);
        xAxis.setTextSize(6);
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(1f);
        // Labels turn each x value into a date and time, treating it as epoch milliseconds in the
        // device's default locale and time zone.
        xAxis.setValueFormatter(new IAxisValueFormatter() {

            // One formatter instance belongs to this axis and is reused for every label.
            private SimpleDateFormat mFormat = new SimpleDateFormat("dd MMM HH:mm");

            @Override
            public String getFormattedValue(float value, AxisBase axis) {


                return mFormat.format(new Date((long) value));
            }
        });

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        leftAxis.setTypeface(tf);
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(true);
        // The left axis is pinned at 0 even when every y is higher.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setTextColor(Color.BLACK);

        YAxis rightAxis = mChart.getAxisRight();
        // Only the left axis is shown; setData binds the dataset to it.
        rightAxis.setEnabled(false);

    }

    public void triggerState(String state) {
        // The modal dialog stays up until either callback hides it.
        AndroidAppUtils.showProgressDialog(mActivity, "", false);

        String hostName = AppConstants.IS_LOCAL_SERVER_ALIVE ? "http://" + PreferenceManager.getInstance(mActivity).getLocalIPAddress() : PreferenceManager.getInstance(RoomDetailsActivity.this).getPublicHostname();

        HttpUrl.Builder httpBuider = HttpUrl.parse(hostName + "/triggerquickbutton").newBuilder();
        // Sends the raw room extra, for example "12_kitchen", rather than the split roomId,
        // together with state "on" or "off".
        httpBuider.addQueryParameter("room", room);
        httpBuider.addQueryParameter("state", state);
        String url = httpBuider.build().toString();
        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                .url(url)
                .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                .build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");
        // The callbacks run on an OkHttp worker thread, so the delayed resets below use a
        // main-looper handler.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                AndroidAppUtils.showLog(TAG, "request failed");
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
                // After a failure, parsing of stream messages resumes three seconds later; the
                // switch keeps the position the user set until an accepted snapshot sets it again.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isNeedToParse = true;
                    }
                }, 3000);
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                AndroidAppUtils.hideProgressDialog();
                // Parsing resumes three seconds after any reply, whether or not it contains the
                // error text, so snapshots arriving within that window are still dropped.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isNeedToParse = true;
                    }
                }, 3000);
                String resp = response.body().string();
                AndroidAppUtils.showLog(TAG, "response: " + resp);
                // A reply containing the error text only shows a toast. The switch is not reverted
                // here; the next accepted snapshot sets it from roomstate.
                if (resp.contains(mActivity.getResources().getString(R.string.error))) {
                    AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
                }
            }
        });

    }

    /**
     * Call back for swipe refresh layout
     * Recreates the screen every time user pulls down so all data is fetched again
     */
    @Override
    public void onRefresh() {

      AndroidAppUtils.showLog(TAG, "onRefresh: called ");
        // recreate runs onPause, onDestroy, onCreate and onResume again, so the stream, the
        // analytics and every list start over. savedInstanceState is then non-null, which stops a
        // doorbell intent from reopening the camera.
        this.recreate();
    }

    private void setData() {

        // A new dataset is built from yLineAxis on every call, replacing whatever the chart held
        // before.
        LineDataSet set1;

        // create a dataset and give it a type
        set1 = new LineDataSet(yLineAxis, "Devices");

        // Bound to the left axis, the only one initGraph enables.
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(ColorTemplate.getHoloBlue());
        set1.setValueTextColor(ColorTemplate.getHoloBlue());
        set1.setLineWidth(1.5f);
        // Draws a filled area under a 1.5 width line, with no circles or value labels, in the holo
        // blue used for the line.
        set1.setDrawFilled(true);
        set1.setDrawCircles(false);
        set1.setDrawValues(false);
        // The fill alpha of 65 out of 255 leaves the area under the line mostly transparent.
        set1.setFillAlpha(65);
        set1.disableDashedHighlightLine();

        set1.setDrawHorizontalHighlightIndicator(false);
        set1.setDrawVerticalHighlightIndicator(false);
        set1.setFillColor(ColorTemplate.getHoloBlue());
        set1.setDrawCircleHole(false);

        // create a data object with the datasets
        LineData data = new LineData(set1);
        // Value text settings take no visible effect while setDrawValues is false above.
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(9f);

        // set data
        mChart.setData(data);

        // Zooms X by 4 and Y by 1, relative to the current zoom, around the last x value and
        // maxYValue; with samples spread over 0 to 400000, about a quarter of that range stays
        // visible. Reading the last xAxis element throws if no sample had an x.
        mChart.zoom(4,1,xAxis.get(xAxis.size()-1), maxYValue, YAxis.AxisDependency.LEFT);
        // Scrolls so the newest sample is in view after the zoom.
        mChart.moveViewToX(xAxis.get(xAxis.size()-1));
    }
}
