/*
 * Fetches recent activity records for one category and one day over HTTP, and shows them as a list
 * that the user can change and refresh. onCreateView wires the host activity's toolbar icons, the
 * category bottom sheet and pull-to-refresh, builds the HTTP client and fires the first request.
 * Later requests come from a pull-to-refresh, a category picked in the bottom sheet, or a day
 * returned from the date-picker activity. Each of these first updates the shared fields cat_type,
 * date or desc and then calls getRecentActivities. That method's callback hands the body to
 * parseResponse on the UI thread, which refills historyArrayList in place for the adapter.
 */
package com.selronix.smartcontrol.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.adapter.HistoryAdapter;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.customviews.NonScrollListView;
import com.selronix.smartcontrol.iclasses.AmazonLoginListener;
import com.selronix.smartcontrol.model.HistoryModel;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.utils.AppConstants;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment implements BottomSheetListener, SwipeRefreshLayout.OnRefreshListener {
    private View view;
    /**
     * date is the query day as yyyyMMdd text, sent as historydate. cat_type is the category sent
     * as cat and also stamped onto every parsed model.
     */
    private String date, cat_type;
    private int retryCount = 0;
    /**
     * The adapter keeps a reference to this same list, so parseResponse clears and refills it
     * rather than assigning a new list.
     */
    private ArrayList<HistoryModel> historyArrayList = new ArrayList<HistoryModel>();
    private CustomTextView date_tv;
    private NonScrollListView history_lv;
    private HistoryAdapter historyAdapter;
    /**
     * Static so that showBottomMenu can open it without an instance; it points at the builder made
     * by the most recent onCreateView.
     */
    private static BottomSheet.Builder bottomSheet;
    /**
     * Matched against the request code in onActivityResult to recognise results from
     * HistoryDatesActivity.
     */
    private int requestcode = 140;
    /**
     * Day label shown before the category in date_tv; replaced by the "desc" extra returned from
     * the date picker.
     */
    private String desc = "TODAY";
    /**
     * Created and configured in onCreateView, which must run before any call to
     * getRecentActivities.
     */
    private OkHttpClient okHttpClient;
    private static final String TAG = "HistoryFragment";
    private SwipeRefreshLayout refresh_layout;
    /**
     * Shared spinner shown at the start of every fetch or token refresh; it is not cancellable, so
     * only dismissKprogressHUD hides it.
     */
    private KProgressHUD kProgressHUD;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.history_fragment, container, false);
        refresh_layout = view.findViewById(R.id.refresh_layout);
        date_tv = view.findViewById(R.id.date_tv);
        history_lv = view.findViewById(R.id.history_lv);
        // Defaults the category to sensors, so the first fetch is sensors for today.
        cat_type = getString(R.string.sensors);
        Date incomingDate = Calendar.getInstance().getTime();
        SimpleDateFormat sdfr = new SimpleDateFormat("yyyyMMdd");
        // Formats the current time with the default Calendar and locale, giving an eight-digit
        // year-month-day string.
        date = sdfr.format(incomingDate);
        // Built on the shared list, so later changes only need notifyDataSetChanged.
        historyAdapter = new HistoryAdapter(LaunchScreen.mActivity, historyArrayList);
        history_lv.setAdapter(historyAdapter);
        // The toolbar icons belong to the host activity, so their listeners are reassigned each
        // time this view is created.
        LaunchScreen.toolbar_right_icon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LaunchScreen.mActivity, HistoryDatesActivity.class);
                // Started from the fragment so the result is delivered to this fragment's
                // onActivityResult with requestcode.
                startActivityForResult(intent, requestcode);
            }
        });

        LaunchScreen.toolbar_right_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomMenu();
            }
        });
        date_tv.setText("TODAY" + " > " + cat_type.toUpperCase());
        // Registers this fragment as the listener, routing item picks to onSheetItemSelected.
        bottomSheet = new BottomSheet.Builder(getActivity())
                .setSheet(R.menu.date_filter_menu)
                .setTitle(R.string.choose_category)
                .setListener(this);
        refresh_layout.setOnRefreshListener(this);

        kProgressHUD = KProgressHUD.create(LaunchScreen.mActivity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        okHttpClient = new OkHttpClient();
        // The constants are multiplied by 1000 to give milliseconds; the write timeout reuses
        // READ_TIMEOUT.
        okHttpClient.setConnectTimeout(AppConstants.CONNECTION_TIMEOUT * 1000L, TimeUnit.MILLISECONDS);
        okHttpClient.setReadTimeout(AppConstants.READ_TIMEOUT * 1000L, TimeUnit.MILLISECONDS);
        okHttpClient.setWriteTimeout(AppConstants.READ_TIMEOUT * 1000L, TimeUnit.MILLISECONDS);
        okHttpClient.setRetryOnConnectionFailure(true);
        getRecentActivities();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        AndroidAppUtils.showLog("csk : ", "on destory called");
        super.onDestroy();
    }

    /**
     * Shows the spinner, then builds host/getrecentactivities?cat=...&historydate=... and enqueues
     * an asynchronous GET carrying the auth header. Callbacks run on an OkHttp background thread,
     * so all view changes are posted through runOnUiThread.
     */
    private void getRecentActivities() {
        try {
            LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    kProgressHUD.show();
                }
            });
            String host_name;
            if (AppConstants.IS_LOCAL_SERVER_ALIVE)
                host_name = "http://" + PreferenceManager.getInstance(getContext()).getLocalIPAddress();
            else
                host_name = AppConstants.HOST_NAME;

            String url = host_name + "/getrecentactivities";
            // HttpUrl.parse returns null for a malformed URL, and the resulting exception lands in
            // the outer catch, which shows the retry toast.
            final HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
            urlBuilder.addQueryParameter("cat", cat_type);
            urlBuilder.addQueryParameter("historydate", date);
            if (urlBuilder != null) {
                String rurl = urlBuilder.build().toString();
                Request request = new Request.Builder()
                        .url(rurl).header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                        .build();
                AndroidAppUtils.showLog(TAG, request.url() + ": url");
                // enqueue returns at once, so the finally block below runs before either callback.
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refresh_layout.setRefreshing(false);
                            }
                        });
                        AndroidAppUtils.showLog(TAG, "request failed");
                        AndroidAppUtils.showToast(LaunchScreen.mActivity, LaunchScreen.mActivity.getString(R.string.try_again));
                        dismissKprogressHUD();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // When the fragment is no longer attached, the body is only closed to
                        // release the connection; the UI and getString are not touched.
                        if (isAdded()) {
                            dismissKprogressHUD();
                            LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refresh_layout.setRefreshing(false);
                                }
                            });
                            // string() reads and consumes the whole body, so it is read once and
                            // the text is reused below.
                            final String reposeString = response.body().string();
                            AndroidAppUtils.showLog(TAG, "response: " + reposeString);
                            // For a non-2xx status the refresh indicator has already stopped and
                            // nothing else is shown.
                            if (response.isSuccessful()) {
                                try {

                                    JSONObject jsonObject = new JSONObject(reposeString);
                                    AndroidAppUtils.showLog(TAG, "csk in history response");
                                    // A body carrying an "error" key shows that message as a toast
                                    // and leaves the current list as it is.
                                    if (jsonObject.has("error")) {
                                        String errmessage = jsonObject.getString(getString(R.string.error));
                                        AndroidAppUtils.showToast(getActivity(), errmessage);
                                    } else {
                                        if (LaunchScreen.mActivity != null) {
                                            LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Parsing is posted to the UI thread because it
                                                    // mutates the adapter's list and notifies the
                                                    // adapter.
                                                    parseResponse(reposeString);
                                                }
                                            });
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    AndroidAppUtils.showToast(getActivity(), getString(R.string.try_again));
                                }
                            }
                        } else {
                            response.body().close();
                        }
                    }
                });
            }
        } catch (Exception e) {
            AndroidAppUtils.showLog(TAG, "alex");
            e.printStackTrace();
            AndroidAppUtils.showToast(getActivity(), getActivity().getString(R.string.try_again));
        } finally {
            // Make sure the progress HUD goes away shortly after the request was issued
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissKprogressHUD();
                    AndroidAppUtils.showLog(TAG, "csk !!");
                }
            }, 1000);
        }
    }

    /**
     * Does nothing when the spinner is absent or already hidden, so the callbacks and the delayed
     * runnable may all call it.
     */
    void dismissKprogressHUD() {
        if (kProgressHUD != null && kProgressHUD.isShowing())
            kProgressHUD.dismiss();
    }

    /**
     * Picks a path: an empty auth token stops refreshing and shows the login view; an empty public
     * hostname refreshes the connection parameters first; otherwise it fetches directly.
     */
    private void checkForRemoteConnection() {
        if (PreferenceManager.getInstance(getContext()).getAuthToken().isEmpty()) {
            refresh_layout.setRefreshing(false);
            AndroidAppUtils.showLog(TAG, "auth token is empty");
            LaunchScreen.showAmazonLoginView();
        } else if (PreferenceManager.getInstance(getContext()).getPublicHostname().isEmpty()) {
            AndroidAppUtils.showLog(TAG, "public hostname is empty");
            refreshRemoteConnectionParams();
        } else
            getRecentActivities();
    }

    /**
     * Shows the spinner and asks AndroidAppUtils.refreshToken for new parameters. Success hides
     * the spinner and fetches again; failure stops the refresh indicator, hides the spinner and
     * logs.
     */
    private void refreshRemoteConnectionParams() {
        LaunchScreen.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                kProgressHUD.show();
            }
        });
        AndroidAppUtils.refreshToken(getContext(), new AmazonLoginListener() {
            @Override
            public void onSuccess() {
                dismissKprogressHUD();
                getRecentActivities();
            }

            @Override
            public void onFailure() {
                refresh_layout.setRefreshing(false);
                dismissKprogressHUD();
                AndroidAppUtils.showLog(TAG, getString(R.string.try_again));
            }
        });
    }

    /**
     * Expects {"activities": {key: [item, ...], ...}} and flattens every array, in key iteration
     * order, into historyArrayList. For example, arrays of 2 and 1 items give 3 rows. Without
     * "activities", the list and the adapter are left untouched.
     */
    private void parseResponse(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            if (jsonObject.has("activities")) {
                // Clearing only happens once "activities" is present, so a response without it
                // keeps the previous rows.
                historyArrayList.clear();
                JSONObject activitiesobj = jsonObject.getJSONObject("activities");
                Iterator<?> keys = activitiesobj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    JSONArray activities = activitiesobj.getJSONArray(key);
                    for (int i = 0; i < activities.length(); i++) {
                        JSONObject activityobj = activities.getJSONObject(i);
                        HistoryModel historyModel = new HistoryModel();
                        // The type comes from the current cat_type, not from the response.
                        historyModel.setType(cat_type);
                        if (activityobj.has("id")) {
                            historyModel.setId(activityobj.getString("id"));
                        }
                        if (activityobj.has("raw_msg")) {
                            String raw_msg = activityobj.getString("raw_msg");
                            // Strips bold tags and turns the &deg; entity into a degree sign, so
                            // "<b>Temp</b> 21&deg;C" becomes "Temp 21°C".
                            raw_msg = raw_msg.replace("<b>", "");
                            raw_msg = raw_msg.replace("</b>", "");
                            raw_msg = raw_msg.replace("&deg;", "\u00B0");
                            historyModel.setRaw_msg(raw_msg);
                        }

                        // Each field is optional; a missing one leaves the model's default value.
                        if (activityobj.has("human_time")) {
                            historyModel.setHuman_time(activityobj.getString("human_time"));
                        }
                        if (activityobj.has("mail_email")) {
                            historyModel.setMail_email(activityobj.getString("mail_email"));
                        }
                        if (activityobj.has("mail_body")) {
                            historyModel.setMail_body(activityobj.getString("mail_body"));
                        }
                        if (activityobj.has("mail_subject")) {
                            historyModel.setMail_subject(activityobj.getString("mail_subject"));
                        }
                        historyArrayList.add(historyModel);
                    }
                }
                historyAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Static, and uses the builder from the most recent onCreateView.
     */
    public static void showBottomMenu() {
        bottomSheet.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on RESULT_OK with the matching request code and non-null data.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == requestcode) {
                if (data != null) {
                    // The picker returns the new query day in "result" and its label in "desc";
                    // both replace the fields before fetching again.
                    date = data.getExtras().getString("result");
                    desc = data.getExtras().getString("desc");
                    date_tv.setText(desc + " > " + cat_type.toUpperCase());
                    getRecentActivities();
                    AndroidAppUtils.showLog(TAG, "date after selecting");
                }
            }
        }
    }

    @Override
    public void onSheetShown(BottomSheet bottomSheet, Object object) {

    }

    @Override
    public void onSheetItemSelected(BottomSheet bottomSheet, MenuItem menuItem, Object object) {
        // Matches the item's title text literally. A title outside the four cases leaves cat_type
        // unchanged, but the label is still reset and the data fetched again.
        String menuname = menuItem.getTitle().toString();
        switch (menuname) {
            case "Sensors":
                cat_type = getString(R.string.sensors);
                break;
            case "Devices":
                // Only the devices string is lowercased; the other categories are sent as the
                // resource text.
                cat_type = getString(R.string.devices).toLowerCase();
                break;
            case "Error":
                cat_type = getString(R.string.error);
                break;
            case "System":
                cat_type = getString(R.string.system);
                break;
        }
        date_tv.setText(desc + " > " + cat_type.toUpperCase());
        getRecentActivities();
    }

    @Override
    public void onSheetDismissed(BottomSheet bottomSheet, Object o, int i) {

    }

    /**
     * Pull-to-refresh repeats the query with the current cat_type and date; the callbacks clear
     * the refresh indicator.
     */
    @Override
    public void onRefresh() {
        getRecentActivities();
    }
}
