/*
 * Shows three lists of automations (rooms, scenes and routines) fetched as JSON, choosing between
 * a local server and a remote host. Each resume or pull-to-refresh first probes the local server,
 * and the outcome is written to the shared static flag AppConstants.IS_LOCAL_SERVER_ALIVE, which
 * getAutomations reads to pick its URL. When the local server fails, checkForRemoteConnection
 * checks the stored auth token and public hostname, refreshing credentials if needed before
 * fetching. Failed fetches fall back from local to remote, and remote failures retry a credential
 * refresh a bounded number of times. The toolbar's right icon opens a bottom sheet that launches a
 * web page for adding an item.
 */
package com.selronix.smartcontrol.view.fragments;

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
import com.selronix.smartcontrol.adapter.AutomationAdapter;
import com.selronix.smartcontrol.customviews.NonScrollListView;
import com.selronix.smartcontrol.iclasses.AmazonLoginListener;
import com.selronix.smartcontrol.model.AutomationModel;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.utils.AppConstants;
import com.selronix.smartcontrol.view.LaunchScreen;
import com.selronix.smartcontrol.view.WebViewActivity;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AutomationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        BottomSheetListener {

    /**
     * Log tag used for every log line written by this fragment.
     */
    private String TAG = AutomationFragment.class.getSimpleName();
    private View view;
    /**
     * Non-scrolling list views, one per automation category, each bound to its own adapter in
     * onCreateView.
     */
    private NonScrollListView auto_room_lv, auto_routines_lv, auto_scenes_lv;
    private AutomationAdapter roomAdapter, sceneAdapter, routineAdapter;
    /**
     * The adapters hold these same list instances, so parseResponse clears and refills them in
     * place and then notifies the adapter; assigning new lists would leave the adapters showing
     * old data.
     */
    private ArrayList<AutomationModel> roomList, SceneList, routineList;
    private OkHttpClient okHttpClient;
    private SwipeRefreshLayout refresh_layout;
    /**
     * Counts consecutive remote fetch failures; five in a row reset it to zero and show a toast
     * instead of refreshing credentials again.
     */
    private int retryCount = 0;
    /**
     * Built once in onCreateView and shown or dismissed by several callbacks, so a later call can
     * hide a spinner shown by an earlier one.
     */
    private KProgressHUD kProgressHUD;

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup container, Bundle
            savedInstanceState) {
        view = _inflater.inflate(R.layout.fragment_automation, container, false);
        auto_room_lv = view.findViewById(R.id.auto_room_lv);
        auto_routines_lv = view.findViewById(R.id.auto_routines_lv);
        auto_scenes_lv = view.findViewById(R.id.auto_scenes_lv);
        refresh_layout = view.findViewById(R.id.refresh_layout);

        roomList = new ArrayList<>();
        SceneList = new ArrayList<>();
        routineList = new ArrayList<>();

        // All three adapters use the activity held statically by LaunchScreen rather than this
        // fragment's context.
        roomAdapter = new AutomationAdapter(LaunchScreen.mActivity, roomList);
        sceneAdapter = new AutomationAdapter(LaunchScreen.mActivity, SceneList);
        routineAdapter = new AutomationAdapter(LaunchScreen.mActivity, routineList);

        auto_routines_lv.setAdapter(routineAdapter);
        auto_room_lv.setAdapter(roomAdapter);
        auto_scenes_lv.setAdapter(sceneAdapter);

        refresh_layout.setOnRefreshListener(this);

        // The add menu builds its URLs from the local IP address, so its toolbar icon starts
        // hidden unless the last probe found the local server.
        if (!AppConstants.IS_LOCAL_SERVER_ALIVE) {
            LaunchScreen.toolbar_right_icon.setVisibility(View.INVISIBLE);
        }

        LaunchScreen.toolbar_right_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomMenu();
            }
        });

        // Non-cancellable spinner with a 50% dim behind it, shown while probes and fetches run.
        kProgressHUD = KProgressHUD.create(LaunchScreen.mActivity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(.5f);

        // The client is created here and first used from onResume, which the fragment lifecycle
        // calls after onCreateView.
        okHttpClient = new OkHttpClient();
        // The timeout constants are in seconds and are multiplied by 1000 to get milliseconds; the
        // write timeout reuses READ_TIMEOUT.
        okHttpClient.setConnectTimeout(AppConstants.CONNECTION_TIMEOUT * 1000L, TimeUnit
                .MILLISECONDS);
        okHttpClient.setReadTimeout(AppConstants.READ_TIMEOUT * 1000L, TimeUnit
                .MILLISECONDS);
        okHttpClient.setWriteTimeout(AppConstants.READ_TIMEOUT * 1000L, TimeUnit
                .MILLISECONDS);
        okHttpClient.setRetryOnConnectionFailure(true);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Every return to this screen restarts the full chain: local probe, then remote fallback,
        // then fetch.
        checkLocalServerAlive();
    }

    /**
     * Starts the chain by calling the local server's alive endpoint; every outcome either fetches
     * from local or hands off to checkForRemoteConnection.
     */
    private void checkLocalServerAlive() {

        // Posted to the UI thread so the spinner can be shown whichever thread calls this method.
        LaunchScreen.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                kProgressHUD.show();
            }
        });

        // Builds the probe URL from the stored local IP address followed by /getserveralive, over
        // plain HTTP.
        String api = "http://" + PreferenceManager.getInstance(getContext()).getLocalIPAddress() +
                "/getserveralive";

        Request request = new Request.Builder()
                .url(api)
                .build();

        AndroidAppUtils.showLog(TAG, request.url() + ": url");

        // The call runs asynchronously and its callbacks arrive off the main thread, so view
        // changes below are posted with runOnUiThread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

                AndroidAppUtils.showLog(TAG, "local server failed");
                // A network failure marks the local server as down before falling back, so any
                // later getAutomations call goes to the remote host.
                AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                kProgressHUD.dismiss();
                checkForRemoteConnection();
            }

            @Override
            public void onResponse(Response response) throws IOException {

                kProgressHUD.dismiss();
                if (response.isSuccessful()) {

                    String responseStr = response.body().string();
                    // The check only looks for the substring "success" anywhere in the body, not
                    // for an exact reply.
                    if (responseStr.contains("success")) {

                        // The flag must be set before getAutomations runs, because that method
                        // reads it to choose the local URL.
                        AppConstants.IS_LOCAL_SERVER_ALIVE = true;
                        AndroidAppUtils.showLog(TAG, "local server working");
                        getAutomations();
                        LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LaunchScreen.toolbar_right_icon.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {

                        AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                        LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LaunchScreen.toolbar_right_icon.setVisibility(View.INVISIBLE);
                            }
                        });
                        checkForRemoteConnection();
                    }
                } else {

                    // The body is not read on this path, so it is closed here to release the
                    // connection.
                    response.body().close();
                    AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                    LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LaunchScreen.toolbar_right_icon.setVisibility(View.INVISIBLE);
                        }
                    });
                    checkForRemoteConnection();
                }
            }
        });
    }

    /**
     * Picks the remote path in order: with no auth token it asks the user to log in and stops;
     * with no public hostname it refreshes credentials first; otherwise it fetches directly.
     */
    private void checkForRemoteConnection() {

        if (PreferenceManager.getInstance(getContext()).getAuthToken().isEmpty()) {
            LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stops the pull-to-refresh indicator because no fetch will follow on this
                    // branch.
                    refresh_layout.setRefreshing(false);
                }
            });
            AndroidAppUtils.showLog(TAG, "auth token is empty");
            LaunchScreen.showAmazonLoginView();
        } else if (PreferenceManager.getInstance(getContext()).getPublicHostname().isEmpty()) {
            AndroidAppUtils.showLog(TAG, "public hostname is empty");
            refreshRemoteConnectionParams();
        } else {
            getAutomations();
        }
    }

    /**
     * Asks AndroidAppUtils.refreshToken for new credentials; on success it fetches, and on failure
     * it only stops the spinners and logs the retry message.
     */
    private void refreshRemoteConnectionParams() {

        LaunchScreen.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                kProgressHUD.show();
            }
        });

        AndroidAppUtils.refreshToken(getContext(), new AmazonLoginListener() {
            @Override
            public void onSuccess() {
                AndroidAppUtils.showLog(TAG, "4");
                kProgressHUD.dismiss();
                // The local flag is still false here, so this fetch targets the remote host.
                getAutomations();
            }

            @Override
            public void onFailure() {
                AndroidAppUtils.showLog(TAG, "5");
                LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh_layout.setRefreshing(false);
                    }
                });
                kProgressHUD.dismiss();
                AndroidAppUtils.showLog(TAG, getString(R.string.try_again));
            }
        });
    }

    /**
     * Fetches all automations from whichever server the flag selects and routes the result either
     * to parseResponse or to a fallback or retry path.
     */
    private void getAutomations() {

        try {

            LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    kProgressHUD.show();
                }
            });

            HttpUrl baseUrl;

            // The flag is read at call time, so the order of the earlier probe and fallback
            // decides which server is used.
            if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
                baseUrl = HttpUrl.parse("http://" + PreferenceManager.getInstance(getContext()).getLocalIPAddress() +
                        "/getautomations");
            } else {
                baseUrl = HttpUrl.parse(AppConstants.HOST_NAME + "/getautomations");
            }

            // HttpUrl.parse returns null for a malformed URL, so a bad IP address or host name
            // throws here and is caught below, ending in the retry toast.
            HttpUrl.Builder urlBuilder = baseUrl.newBuilder();

            if (urlBuilder != null) {

                String url = urlBuilder.build().toString();

                Request request = new Request.Builder()
                        .url(url)
                        .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                        .build();

                AndroidAppUtils.showLog(TAG, request.url() + ": url");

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
                        AndroidAppUtils.showToast(LaunchScreen.mActivity, getActivity().getString(R
                                .string.try_again));
                        kProgressHUD.dismiss();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {

                        // The body is read once here, before the status check, because string()
                        // consumes it and both branches need the text.
                        kProgressHUD.dismiss();
                        LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refresh_layout.setRefreshing(false);
                            }
                        });
                        final String msg = response.body().string();
                        AndroidAppUtils.showLog(TAG, "response final: " + msg);

                        if (response.isSuccessful()) {AndroidAppUtils.showLog(TAG, "1");

                            // A 2xx reply still counts as a failure when its body contains the
                            // app's localized error string.
                            if (msg.contains(LaunchScreen.mActivity.getString(R.string.error))) {AndroidAppUtils.showLog(TAG, "2");

                                // A local failure switches to the remote path instead of retrying
                                // local; the flag is cleared first so the next fetch goes remote.
                                if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
                                    AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                                    checkForRemoteConnection();
                                } else {
                                    // Example: starting from 0, remote failures 1 to 4 each
                                    // trigger another credential refresh and fetch; the 5th sets
                                    // the count back to 0 and only shows a toast.
                                    retryCount++;
                                    if (retryCount < 5) {
                                        refreshRemoteConnectionParams();
                                    } else {
                                        retryCount = 0;
                                        AndroidAppUtils.showToast(getActivity(), getString(R
                                                .string.try_again));
                                    }
                                }
                            } else {AndroidAppUtils.showLog(TAG, "3");
                                if (LaunchScreen.mActivity != null) {
                                    LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Parsing runs on the UI thread because it rewrites
                                            // the lists that the adapters display.
                                            parseResponse(msg);
                                        }
                                    });
                                }
                            }

                        } else {

                            // A non-2xx status is handled the same way as an error body: fall back
                            // from local, or count a remote retry.
                            if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
                                AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                                checkForRemoteConnection();
                            } else {
                                retryCount++;
                                if (retryCount < 5) {
                                    refreshRemoteConnectionParams();
                                } else {
                                    retryCount = 0;
                                    AndroidAppUtils.showToast(getActivity(), getString(R.string
                                            .try_again));
                                }
                            }
                        }
                    }
                });

            }

        } catch (Exception e) {
            // Covers exceptions thrown while building or enqueueing the request, not failures
            // inside the asynchronous callbacks.
            e.printStackTrace();
            AndroidAppUtils.showToast(getActivity(), getActivity().getString(R.string.try_again));
        } finally {
            AndroidAppUtils.showLog(TAG, "finally block");

            // Runs on every call, after the request is only enqueued, so the spinner is dismissed
            // two seconds later even if the response has not yet arrived.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    kProgressHUD.dismiss();
                }
            }, 2000);

        }
    }

    /**
     * Expects a JSON object with optional "rooms", "scenes" and "routines" objects, each mapping
     * arbitrary keys to entries with optional "id", "name" and "enabled"; the keys themselves are
     * ignored.
     */
    private void parseResponse(String msg) {

        try {
            JSONObject responseObj = new JSONObject(msg);
            JSONObject subObj;

            // A missing section leaves its list and adapter unchanged from the previous load.
            if (responseObj.has("rooms")) {
                subObj = responseObj.getJSONObject("rooms");

                Iterator i = subObj.keys();
                AutomationModel automationModel;

                // Clearing first drops entries the server no longer returns, so the list mirrors
                // only the latest reply.
                roomList.clear();

                while (i.hasNext()) {
                    automationModel = new AutomationModel();

                    // If a value is not a JSON object, getJSONObject throws and parsing stops;
                    // sections already filled stay as they are.
                    JSONObject room = subObj.getJSONObject((String) i.next());

                    if (room.has("id")) {
                        String id = room.getString("id");
                        automationModel.setId(id);
                    }
                    if (room.has("name")) {
                        String name = room.getString("name");
                        automationModel.setName(name);
                    }
                    if (room.has("enabled")) {
                        String enabled = room.getString("enabled");
                        automationModel.setEnabled(enabled);
                    }

                    roomList.add(automationModel);
                }

                // String.compareTo is case-sensitive, so for example "Zone" sorts before "attic"
                // because uppercase letters come first.
                Comparator<AutomationModel> comparator = (a, b) ->
                        a.getName().compareTo(b.getName());

                Collections.sort(roomList, comparator);

                if (LaunchScreen.mActivity != null) {
                    // When called from the UI thread, runOnUiThread runs the notify at once
                    // instead of queueing it.
                    LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            roomAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            if (responseObj.has("scenes")) {
                subObj = responseObj.getJSONObject("scenes");

                Iterator i = subObj.keys();
                AutomationModel automationModel;

                // Scenes follow the same clear, fill, sort by name and notify steps as rooms.
                SceneList.clear();

                while (i.hasNext()) {
                    automationModel = new AutomationModel();

                    JSONObject scene = subObj.getJSONObject((String) i.next());

                    if (scene.has("id")) {
                        String id = scene.getString("id");
                        automationModel.setId(id);
                    }
                    if (scene.has("name")) {
                        String name = scene.getString("name");
                        automationModel.setName(name);
                    }
                    if (scene.has("enabled")) {
                        String enabled = scene.getString("enabled");
                        automationModel.setEnabled(enabled);
                    }

                    SceneList.add(automationModel);
                }

                Comparator<AutomationModel> comparator = (a, b) ->
                        a.getName().compareTo(b.getName());

                Collections.sort(SceneList, comparator);

                if (LaunchScreen.mActivity != null) {
                    LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sceneAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            if (responseObj.has("routines")) {
                subObj = responseObj.getJSONObject("routines");

                Iterator i = subObj.keys();
                AutomationModel automationModel;

                // Routines follow the same clear, fill, sort by name and notify steps as rooms.
                routineList.clear();

                while (i.hasNext()) {
                    automationModel = new AutomationModel();

                    JSONObject routine = subObj.getJSONObject((String) i.next());

                    if (routine.has("id")) {
                        String id = routine.getString("id");
                        automationModel.setId(id);
                    }
                    if (routine.has("name")) {
                        String name = routine.getString("name");
                        automationModel.setName(name);
                    }
                    if (routine.has("enabled")) {
                        String enabled = routine.getString("enabled");
                        automationModel.setEnabled(enabled);
                    }

                    routineList.add(automationModel);
                }

                Comparator<AutomationModel> comparator = (a, b) ->
                        a.getName().compareTo(b.getName());

                Collections.sort(routineList, comparator);

                if (LaunchScreen.mActivity != null) {
                    LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            routineAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts from the local probe, so a server that came back online is
        // picked up again.
        checkLocalServerAlive();
    }

    private void showBottomMenu() {

        // Builds the sheet from a menu resource and sets this fragment as its listener, so taps
        // arrive at onSheetItemSelected.
        new BottomSheet.Builder(getActivity()).setSheet(R.menu.bottom_sheet_menu).setTitle(R.string.add).setListener(this).show();
    }

    @Override
    public void onSheetShown(BottomSheet bottomSheet, Object o) {

    }

    @Override
    public void onSheetItemSelected(BottomSheet bottomSheet, final MenuItem menuItem, Object o) {
        // Starts empty and is only filled in by one of the three named cases below.
        String url = "";

        // Matches on the item's visible title text, so any title other than "Scene", "Routine" or
        // "Room" does nothing.
        switch (menuItem.getTitle().toString()) {
            case "Scene":

                url = "http://" + PreferenceManager.getInstance(getContext()).getLocalIPAddress() +
                        "/event?type=scene";

                AndroidAppUtils.showLog(TAG, url);

                startActivity(new Intent(getActivity(), WebViewActivity.class)
                        .putExtra("url", url + "&min=1")
                        .putExtra("title", getString(R.string.automation))
                );

                break;
            case "Routine":

                // Same as the scene item, but with type=routine in the query.
                url = "http://" + PreferenceManager.getInstance(getContext()).getLocalIPAddress() +
                        "/event?type=routine";

                AndroidAppUtils.showLog(TAG, url);

                startActivity(new Intent(getActivity(), WebViewActivity.class)
                        .putExtra("url", url + "&min=1")
                        .putExtra("title", getString(R.string.automation))
                );

                break;
            case "Room":

                // Same as the scene item, but with type=room in the query.
                url = "http://" + PreferenceManager.getInstance(getContext()).getLocalIPAddress() +
                        "/event?type=room";

                AndroidAppUtils.showLog(TAG, url);

                startActivity(new Intent(getActivity(), WebViewActivity.class)
                        .putExtra("url", url + "&min=1")
                        .putExtra("title", getString(R.string.automation))
                );

                break;
            default:
                break;

        }

    }

    @Override
    public void onSheetDismissed(BottomSheet bottomSheet, Object o, int i) {

    }
}
