/*
 * Shows a list of history dates for the user to pick, taken from the launching intent and, unless
 * the intent marks an IP camera caller, fetched from a server. onCreate sets up the HTTP client,
 * toolbar and list, then calls checkLocalServerAlive, which probes the stored local IP. If the
 * probe succeeds, getRecentActivities is called against the local server. If it fails,
 * checkForRemoteConnection checks the stored auth token and public hostname, and may call
 * refreshRemoteConnectionParams, before fetching from AppConstants.HOST_NAME. The static
 * AppConstants.IS_LOCAL_SERVER_ALIVE flag picks the base URL. parseResponse refills the list
 * object the adapter was built with, and swipe-to-refresh starts the chain again.
 */
package com.selronix.smartcontrol.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.adapter.DatesAdapter;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.customviews.NonScrollListView;
import com.selronix.smartcontrol.iclasses.AmazonLoginListener;
import com.selronix.smartcontrol.model.DatesModel;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.utils.AppConstants;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so the swipe gesture on refresh_layout calls onRefresh.
 */
public class HistoryDatesActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "HistoryDatesActivity";
    private Toolbar toolbar;
    private CustomTextView toolbar_title;
    private SwipeRefreshLayout refresh_layout;
    private NonScrollListView date_lv;
    /**
     * Starts empty and is replaced by the intent's "datesList" extra when extras exist.
     * parseResponse later changes this same list in place rather than assigning a new one.
     */
    private ArrayList<DatesModel> dateslist = new ArrayList<>();
    private DatesAdapter datesAdapter;
    /**
     * One client serves both the liveness probe and the dates request.
     */
    private OkHttpClient okHttpClient;
    /**
     * Counts non-successful remote responses in a row. It returns to 0 only once the limit of 5 is
     * reached.
     */
    private int retryCount = 0;
    /**
     * When true, the list comes only from the intent and no network request is made, neither in
     * onCreate nor in onRefresh.
     */
    private boolean isFromIpCameraScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_date);
        okHttpClient = new OkHttpClient();
        // AppConstants holds the timeouts in seconds. Multiplying by 1000L gives milliseconds in
        // long arithmetic.
        okHttpClient.setConnectTimeout(AppConstants.CONNECTION_TIMEOUT * 1000L, TimeUnit.MILLISECONDS);
        okHttpClient.setReadTimeout(AppConstants.READ_TIMEOUT * 1000L, TimeUnit.MILLISECONDS);
        okHttpClient.setWriteTimeout(AppConstants.READ_TIMEOUT * 1000L, TimeUnit.MILLISECONDS);
        // With retries off, a dead local IP reaches onFailure on the first failed connection and
        // moves straight to the remote fallback.
        okHttpClient.setRetryOnConnectionFailure(false);
        if (getIntent() != null && getIntent().getExtras() != null) {
            isFromIpCameraScreen = getIntent().getBooleanExtra("isFromIpCameraScreen", false);
            // Unchecked cast of the Serializable extra. The adapter below is built from whatever
            // list this assigns.
            dateslist = (ArrayList<DatesModel>) getIntent().getSerializableExtra("datesList");
        }
        toolbar = findViewById(R.id.toolbar);
        toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.cross);
        toolbar_title.setText(R.string.chose_dates);
        refresh_layout = findViewById(R.id.refresh_layout);
        date_lv = findViewById(R.id.date_lv);
        // The adapter receives the same list object that parseResponse clears and refills before
        // calling notifyDataSetChanged.
        datesAdapter = new DatesAdapter(this, dateslist, isFromIpCameraScreen);
        date_lv.setAdapter(datesAdapter);
        if (!isFromIpCameraScreen) {
            checkLocalServerAlive();
        }
        refresh_layout.setOnRefreshListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The home button shows the cross icon set above. Closing through it returns
                // RESULT_CANCELED with an empty Intent, so the caller gets no chosen date.
                setResult(RESULT_CANCELED, new Intent());
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkLocalServerAlive() {
        AndroidAppUtils.showProgressDialog(HistoryDatesActivity.this, "", false);
        Request.Builder requestBuilder = new Request.Builder();
        String ip = PreferenceManager.getInstance(HistoryDatesActivity.this).getLocalIPAddress();
        requestBuilder.url("http://" + ip + "/getserveralive");
        final Request request = requestBuilder.build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                AndroidAppUtils.showLog(TAG, "local server failed");
                // The flag is static, so it outlives this activity and is read by
                // getRecentActivities to choose the base URL.
                AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                AndroidAppUtils.hideProgressDialog();
                checkForRemoteConnection();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                AndroidAppUtils.hideProgressDialog();
                if (response.isSuccessful()) {
                    String output = response.body().string();
                    // The server counts as alive only if the body contains the app's success
                    // string resource; a 2xx response with any other body still falls back to
                    // remote.
                    if (output.contains(getString(R.string.success))) {
                        AppConstants.IS_LOCAL_SERVER_ALIVE = true;
                        AndroidAppUtils.showLog(TAG, "local server working");
                        getRecentActivities();
                    } else {
                        AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                        checkForRemoteConnection();
                    }
                } else {
                    // The body is closed here because it is not read on this path; string() on the
                    // success path reads and closes it.
                    response.body().close();
                    AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                    checkForRemoteConnection();
                }
            }
        });
    }

    private void getRecentActivities() {
        try {
            AndroidAppUtils.showProgressDialog(HistoryDatesActivity.this, "", true);
            String baseUrl = "";
            if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
                String ip = PreferenceManager.getInstance(HistoryDatesActivity.this).getLocalIPAddress();
                baseUrl = "http://" + ip;
            } else {
                baseUrl = AppConstants.HOST_NAME;
            }
            HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl + "/gethistorydates").newBuilder();
            if (urlBuilder != null) {
                String url = urlBuilder.build().toString();
                // The auth header is added on both local and remote requests.
                final Request request = new Request.Builder().url(url).header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).build();
                AndroidAppUtils.showLog(TAG, request.url() + ": url");
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // OkHttp callbacks run off the main thread, so the swipe indicator is
                        // stopped through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refresh_layout.setRefreshing(false);
                            }
                        });
                        AndroidAppUtils.showLog(TAG, "request failed");
                        AndroidAppUtils.showToast(HistoryDatesActivity.this, getString(R.string.try_again));
                        AndroidAppUtils.hideProgressDialog();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        AndroidAppUtils.hideProgressDialog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refresh_layout.setRefreshing(false);
                            }
                        });
                        // The body is read once, before the status check, so it can be logged for
                        // both success and error responses.
                        final String msg = response.body().string();
                        AndroidAppUtils.showLog(TAG, "response: " + msg);
                        if (response.isSuccessful()) {
                            if (HistoryDatesActivity.this != null) {
                                // Parsing is posted to the UI thread because it changes the
                                // adapter's list and notifies the adapter.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        parseResponse(msg);
                                    }
                                });
                            }
                        } else {
                            // An error status from the local server switches the flag off and
                            // retries through the remote path, so the next getRecentActivities
                            // call uses HOST_NAME.
                            if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
                                AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                                checkForRemoteConnection();
                            } else {
                                // Remote errors 1 to 4 each trigger a token refresh and a new
                                // fetch. The fifth resets the count to 0 and shows the try-again
                                // toast instead.
                                retryCount = retryCount + 1;
                                if (retryCount < 5) {
                                    refreshRemoteConnectionParams();
                                } else {
                                    retryCount = 0;
                                    AndroidAppUtils.showToast(HistoryDatesActivity.this, getString(R.string.try_again));
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            AndroidAppUtils.showLog(TAG, "jordan");
            e.printStackTrace();
            AndroidAppUtils.showToast(HistoryDatesActivity.this, getString(R.string.try_again));
        } finally {
            //to avoid sudden dismissal of progress bar
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This hide is posted on every call and runs 2000 ms after getRecentActivities
                    // returns, whether the enqueued request has finished, failed or is still
                    // pending.
                    AndroidAppUtils.hideProgressDialog();
                }
            }, 2000); //delaying to hide progress for 2 seconds
        }
    }

    private void parseResponse(String response) {
        // Expected: a JSON array of objects with "id" and "descr"
        try {
            // If the text is not a JSON array, this throws before clear(), so the current list is
            // kept.
            JSONArray jsonArray = new JSONArray(response);
            // Entries are replaced, not appended, so repeated refreshes do not duplicate dates.
            dateslist.clear();
            // For IP camera callers a fixed "last3" entry goes first. With a two-element array,
            // the list then holds 3 items with "last3" at index 0.
            if(isFromIpCameraScreen){
                DatesModel datesModel = new DatesModel();
                datesModel.setId("last3");
                datesModel.setDescr("Last 3 days");
                dateslist.add(datesModel);
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                DatesModel datesModel = new DatesModel();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                datesModel.setDescr(jsonObject.getString("descr"));
                datesModel.setId(jsonObject.getString("id"));
                dateslist.add(datesModel);
            }
            datesAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            // An element missing "id" or "descr" stops the loop. Entries added before it stay in
            // the list and are still shown by the notify below.
            e.printStackTrace();
            datesAdapter.notifyDataSetChanged();
        }
    }

    private void checkForRemoteConnection() {
        // Without a stored auth token there is no remote fallback. The indicator stops and the
        // login view of LaunchScreen is shown instead.
        if (PreferenceManager.getInstance(HistoryDatesActivity.this).getAuthToken().isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh_layout.setRefreshing(false);
                }
            });
            AndroidAppUtils.showLog(TAG, "auth token is empty");
            LaunchScreen.showAmazonLoginView();
        } else {
            // An empty public hostname means the remote parameters must be refreshed first. On
            // success, refreshRemoteConnectionParams goes on to getRecentActivities.
            if (PreferenceManager.getInstance(HistoryDatesActivity.this).getPublicHostname().isEmpty()) {
                AndroidAppUtils.showLog(TAG, "public hostname is empty");
                refreshRemoteConnectionParams();
            } else {
                getRecentActivities();
            }
        }
    }

    private void refreshRemoteConnectionParams() {
        AndroidAppUtils.showProgressDialog(HistoryDatesActivity.this, "", false);
        // On success the fetch is retried with refreshed parameters. This is also the retry step
        // counted by retryCount.
        AndroidAppUtils.refreshToken(HistoryDatesActivity.this, new AmazonLoginListener() {
            @Override
            public void onSuccess() {
                AndroidAppUtils.hideProgressDialog();
                getRecentActivities();
            }

            @Override
            public void onFailure() {
                // On failure the chain stops here: the indicator and dialog are cleared, and the
                // try-again text is only logged, not shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh_layout.setRefreshing(false);
                    }
                });
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showLog(TAG, getString(R.string.try_again));
            }
        });
    }

    @Override
    public void onRefresh() {
        if(!isFromIpCameraScreen) {
            checkLocalServerAlive();
        }else{
            // On the IP camera path the list came from the intent and nothing is reloaded, so the
            // indicator is stopped at once.
            refresh_layout.setRefreshing(false);
        }
    }
}
