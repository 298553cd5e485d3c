/*
 * Shows one device's activity history for a chosen day, and reloads it on pull-to-refresh or after
 * a new date is picked. onCreate reads the device id, index and title from the launching intent,
 * sets the date to today, binds historyArrayList to a HistoryAdapter and calls
 * getRecentActivities. That method sends an authenticated asynchronous GET to
 * /getrecentactivities: to the local server when EditIPAddress has marked it alive, otherwise to
 * the default host. A successful body without an error key goes to parseResponse on the UI thread,
 * which refills the list the adapter shows. The calendar icon opens HistoryDatesActivity, whose
 * result replaces date and desc and triggers a new request.
 */
package com.selronix.smartcontrol.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.adapter.HistoryAdapter;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.customviews.NonScrollListView;
import com.selronix.smartcontrol.model.HistoryModel;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.utils.AppConstants;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "HistoryActivity";
    private Toolbar toolbar;
    private CustomTextView toolbar_title;
    private ImageView toolbar_right_icon;
    private NonScrollListView history_lv;
    /**
     * Shared with historyAdapter as its data. Only parseResponse changes it, always on the UI
     * thread and followed by notifyDataSetChanged.
     */
    private ArrayList<HistoryModel> historyArrayList = new ArrayList<HistoryModel>();
    private HistoryAdapter historyAdapter;
    private Activity mActivity;
    private SwipeRefreshLayout refresh_layout;
    private CustomTextView date_tv;
    /**
     * Tags the date-picker launch so that onActivityResult handles only that result.
     */
    private int requestcode = 140;
    /**
     * Label for the selected day shown in date_tv; it is replaced by the desc extra when a date is
     * picked.
     */
    private String desc = "TODAY";
    /**
     * The day sent as historydate, as eight digits in yyyyMMdd form, year first.
     */
    private String date;
    /**
     * These stay empty and are sent empty when the intent has no extras; otherwise each comes from
     * its own extra key.
     */
    private String device_id="", device_idx="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        mActivity = HistoryActivity.this;
        refresh_layout = findViewById(R.id.refresh_layout);
        date_tv = findViewById(R.id.date_tv);
        history_lv = findViewById(R.id.history_lv);
        toolbar = findViewById(R.id.main_toolbarcal);
        toolbar_title = 
        toolbar.findViewById(R.id.toolbar_title);
        toolbar_right_icon = toolbar.findViewById(R.id.toolbar_right_icon);
        setSupportActionBar(toolbar);
        //get supported action bar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // This looks the icon up again in the whole activity layout, replacing the toolbar lookup
        // above, before it is shown with the calendar image.
        toolbar_right_icon = findViewById(R.id.toolbar_right_icon);
        toolbar_right_icon.setVisibility(View.VISIBLE);
        toolbar_right_icon.setImageResource(R.drawable.calendar);
        if(getIntent().getExtras() != null){
            Bundle bundle = getIntent().getExtras();
            device_id = bundle.getString("id");
            device_idx = bundle.getString("didx");
            toolbar_title.setText(bundle.getString("title") + " History");
        }
        // create date format to get todays date
        Calendar cal = Calendar.getInstance();
        Date mdate=cal.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        // Formatted in the device's default time zone, so "today" is the local day.
        date = dateFormat.format(mdate);
        // initilize adapter and set to listview
        historyAdapter = new HistoryAdapter(mActivity,historyArrayList);
        history_lv.setAdapter(historyAdapter);

        toolbar_right_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mActivity,HistoryDatesActivity.class);
                startActivityForResult(i,requestcode);
            }
        });
        // Matches the initial desc, so the header agrees with the default date before any date is
        // picked.
        date_tv.setText("TODAY" + " > " + getString(R.string.devices).toUpperCase());

        // Pull-to-refresh repeats the same request with the current date and device ids.
        refresh_layout.setOnRefreshListener(this);
        getRecentActivities();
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

    @Override
    public void onRefresh() {
        getRecentActivities();
    }

    private void getRecentActivities(){
        try {
            // show progress dialog
            AndroidAppUtils.showProgressDialog(mActivity,"",true);
            // get host name, either local server or default host
            String mHostName = AppConstants.HOST_NAME;
            // Static flag set by EditIPAddress: true after the local server answered its probe
            // with success, false after a probe of the saved address failed.
            if(AppConstants.IS_LOCAL_SERVER_ALIVE){
                String localIP = PreferenceManager.getInstance(mActivity).getLocalIPAddress();
                mHostName = "http://" + localIP;
            }

            OkHttpClient client = new OkHttpClient();
            // HttpUrl.parse returns null for a host it cannot read. newBuilder then throws, and
            // the outer catch shows the try-again toast.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(mHostName + "/getrecentactivities").newBuilder();
            // Four parameters are added in this order and encoded by the builder. cat carries the
            // lower-cased devices string, the same value each parsed row is tagged with.
            urlBuilder.addQueryParameter("cat", mActivity.getString(R.string.devices).toLowerCase());
            urlBuilder.addQueryParameter("historydate", date);
            urlBuilder.addQueryParameter("did", device_id);
            urlBuilder.addQueryParameter("didx", device_idx);
            if(urlBuilder != null) {
                String mRecentActivitiesUrl = urlBuilder.build().toString();
                // Every request carries the app's auth header.
                final Request request = new Request.Builder().url(mRecentActivitiesUrl).header(
                        AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).build();
                AndroidAppUtils.showLog(TAG,request.url() + ": url");

                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // Callbacks run on an OkHttp worker thread, so the refresh spinner is
                        // stopped through runOnUiThread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refresh_layout.setRefreshing(false);
                            }
                        });
                        AndroidAppUtils.showLog(TAG,"request failed");
                        AndroidAppUtils.showToast(mActivity,getString(R.string.try_again));
                        AndroidAppUtils.hideProgressDialog();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        AndroidAppUtils.hideProgressDialog(); // dismiss progress dialog
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refresh_layout.setRefreshing(false);
                            }
                        });
                        // A body can be read only once, so it is read here, before the status
                        // check, and is logged even for error replies.
                        final String msg = response.body().string(); // get response string
                        AndroidAppUtils.showLog(TAG,"response: " + msg);
                        if(response.isSuccessful()){
                            try {
                                JSONObject object = new JSONObject(msg);
                                // A JSON object with the error key is shown as a toast, and the
                                // list is left unchanged.
                                if(object.has(getString(R.string.error))){
                                    // show error toast message
                                    AndroidAppUtils.showToast(mActivity,
                                            object.getString(getString(R.string.error)));
                                } else {
                                    // Any time  to touch UI from Activity to move into UI(Main) thread
                                    if(mActivity != null){
                                        // Parsing is moved to the UI thread because it clears and
                                        // refills the list the adapter is displaying.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                parseResponse(msg);
                                            }
                                        });
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            AndroidAppUtils.showToast(mActivity,getString(R.string.try_again));
                        }
                    }
                });
            }
        } catch (Exception e){
            // Catches failures while building the request, such as the null parse result; failures
            // after enqueue arrive in onFailure.
            e.printStackTrace();
            AndroidAppUtils.showToast(mActivity,mActivity.getString(R.string.try_again));
        } finally {
            // dismiss progress dialog after 2secs
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs two seconds after every call, whether or not the request has finished,
                    // so the dialog is dismissed even while a slow request is still pending.
                    AndroidAppUtils.hideProgressDialog();
                }
            },2000);
        }
    }

    private void parseResponse(final String msg){
        try {
            JSONObject object = new JSONObject(msg);
            // Without an activities key, the old rows stay and the adapter is not notified.
            if(object.has("activities")){
                // clear old items from the list
                historyArrayList.clear();
                JSONObject mActivities = object.getJSONObject("activities");
                // activities maps keys to arrays, and every array is flattened into one list in
                // the order keys() returns them. For example, a key with two entries followed by a
                // key with one gives three rows.
                Iterator iterator = mActivities.keys();
                while(iterator.hasNext()){
                    String key = (String)iterator.next();
                    JSONArray actArray = mActivities.getJSONArray(key);
                    for(int i=0; i < actArray.length(); i++){
                        JSONObject mActObject = actArray.getJSONObject(i);
                        // setting values to model class before adding to array
                        HistoryModel model = new HistoryModel();
                        // Every row is tagged with the lower-cased devices string, the same value
                        // sent as cat.
                        model.setType(getString(R.string.devices).toLowerCase());
                        // Each field is copied only when present, so fields missing from an entry
                        // are left unset on its model.
                        if(mActObject.has("id")){
                            model.setId(mActObject.getString("id"));
                        } if(mActObject.has("raw_msg")){
                            model.setRaw_msg(mActObject.getString("raw_msg"));
                        }
                        if(mActObject.has("human_time")){
                            model.setHuman_time(mActObject.getString("human_time"));
                        }
                        if(mActObject.has("mail_email")){
                            model.setMail_email(mActObject.getString("mail_email"));
                        }
                        if(mActObject.has("mail_body")){
                            model.setMail_body(mActObject.getString("mail_body"));
                        }
                        if(mActObject.has("mail_subject")){
                            model.setMail_subject(mActObject.getString("mail_subject"));
                        }
                        // add model to array list
                        historyArrayList.add(model);
                    }
                }

                // update items in listview with array list
                historyAdapter.notifyDataSetChanged();

            }
        } catch (JSONException e) {
            // Rows added before the bad entry stay in the list, so the adapter is notified to show
            // them.
            e.printStackTrace();
            historyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // A cancelled picker or a different request code leaves date, desc and the list unchanged.
        if (resultCode == RESULT_OK) {
            if (reqCode == requestcode) {
                if(data != null){
                    // The picker returns the new day under result and its label under desc. Both
                    // replace the current values before the request is repeated.
                    date = data.getExtras().getString("result");
                    desc = data.getExtras().getString("desc");
                    // update title at top with selected date
                    date_tv.setText(desc + " > " + getString(R.string.devices).toUpperCase());
                    // send request to get activities of selected date
                    getRecentActivities();
                    AndroidAppUtils.showLog(TAG,"date after selecting");
                }
            }

        }
    }
}
