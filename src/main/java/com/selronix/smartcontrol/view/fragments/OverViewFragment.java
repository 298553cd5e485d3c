/*
 * Shows rooms, scenes and present members from one server-sent event stream, choosing between a
 * local server and a remote host. On resume or refresh it first probes the local server. If that
 * fails it falls back to the remote path, which needs an auth token and a public hostname and
 * refreshes them when they are missing or when the stream reports errors. Each stream message is
 * JSON that parseResponse loads into three lists backing the adapters, followed by
 * notifyDataSetChanged on the UI thread. The static IS_LOCAL_SERVER_ALIVE picks the host, the
 * greeting and the toolbar icon. onPause closes the stream and sets isConnectionClosed so onClosed
 * does not reconnect.
 */
package com.selronix.smartcontrol.view.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.here.oksse.OkSse;
import com.here.oksse.ServerSentEvent;
import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.adapter.OverViewMemberAdapter;
import com.selronix.smartcontrol.adapter.OverViewRoomAdapter;
import com.selronix.smartcontrol.adapter.OverViewSceneAdapter;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.customviews.NonScrollListView;
import com.selronix.smartcontrol.iclasses.AmazonLoginListener;
import com.selronix.smartcontrol.model.OverViewMemberModel;
import com.selronix.smartcontrol.model.OverViewRoomModel;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AppConstants;
import com.selronix.smartcontrol.view.FloorPlanWebViewActivity;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import static com.selronix.smartcontrol.utils.AndroidAppUtils.hideProgressDialog;
import static com.selronix.smartcontrol.utils.AndroidAppUtils.refreshToken;
import static com.selronix.smartcontrol.utils.AndroidAppUtils.showLog;
import static com.selronix.smartcontrol.utils.AndroidAppUtils.showProgressDialog;
import static com.selronix.smartcontrol.utils.AndroidAppUtils.showToast;
import static com.selronix.smartcontrol.utils.AppConstants.IS_LOCAL_SERVER_ALIVE;
import static com.selronix.smartcontrol.view.LaunchScreen.mActivity;
import static com.selronix.smartcontrol.view.LaunchScreen.showAmazonLoginView;
import static com.selronix.smartcontrol.view.LaunchScreen.toolbar_right_icon;

public class OverViewFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = OverViewFragment.class.getSimpleName();
    private NonScrollListView scene_lv, rooms_lv, who_is_in_lv;
    private ArrayList<OverViewRoomModel> overViewRoomModelsList;
    private ArrayList<OverViewRoomModel> overViewSceneModelsList;
    private ArrayList<OverViewMemberModel> overViewMemberModelsList;
    private OverViewRoomAdapter overViewRoomAdapter;
    private OverViewSceneAdapter overViewSceneAdapter;
    private OverViewMemberAdapter overViewMemberAdapter;
    private View view;
    private LinearLayout overview_ll;
    private ImageView refresh_img;
    private CustomTextView guest_name_tv;
    private OkHttpClient okHttpClient;
    /**
     * Set true only in onPause and false on resume and onOpen; onClosed reconnects only while this
     * is false, so a deliberate close on pause stays closed.
     */
    private boolean isConnectionClosed = false;
    /**
     * Public and static, so other code can pause parsing; while false, messages are dropped and
     * counted in updateCounter, and on the fourth dropped message (counter reaches 4, above 3)
     * this flips back to true and the counter resets, so parsing resumes from the fifth.
     */
    public static boolean isNeedToParse = true;
    /**
     * RETRY_COUNT caps remote reconnects: retryCount is incremented before the check, so failures
     * 1 to 4 trigger a token refresh and the fifth resets the count to 0 and shows a toast.
     */
    private static int updateCounter = 0, RETRY_COUNT = 5;
    /**
     * Latest greeting name from the stream, also passed as the title of the floor plan screen.
     */
    private String name = "";
    /**
     * Shared by the error branch of onMessage and by onClosed; reset to zero only when it reaches
     * RETRY_COUNT.
     */
    private int retryCount = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_over_view, container, false);
        scene_lv = view.findViewById(R.id.scene_lv);
        rooms_lv = view.findViewById(R.id.rooms_lv);
        who_is_in_lv = view.findViewById(R.id.who_is_in_lv);
        refresh_img = view.findViewById(R.id.refresh_img);
        overview_ll = view.findViewById(R.id.overview_ll);
        guest_name_tv = view.findViewById(R.id.guest_name_tv);
        // The lists are created once and handed to the adapters; parseResponse clears and refills
        // these same instances, so replacing them would leave the adapters showing stale data.
        overViewRoomModelsList = new ArrayList<>();
        overViewSceneModelsList = new ArrayList<>();
        overViewMemberModelsList = new ArrayList<>();
        overViewRoomAdapter = new OverViewRoomAdapter(mActivity, overViewRoomModelsList);
        overViewSceneAdapter = new OverViewSceneAdapter(mActivity, overViewSceneModelsList);
        rooms_lv.setAdapter(overViewRoomAdapter);
        scene_lv.setAdapter(overViewSceneAdapter);
        overViewMemberAdapter = new OverViewMemberAdapter(mActivity, overViewMemberModelsList);
        who_is_in_lv.setAdapter(overViewMemberAdapter);

        assignClick();

        // This client serves only the local alive probe; the stream uses OkSse. AppConstants
        // timeouts are seconds converted to milliseconds, and the write timeout reuses
        // READ_TIMEOUT.
        okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(AppConstants.CONNECTION_TIMEOUT * 1000L, TimeUnit.MILLISECONDS);
        okHttpClient.setReadTimeout(AppConstants.READ_TIMEOUT * 1000L, TimeUnit.MILLISECONDS);
        okHttpClient.setWriteTimeout(AppConstants.READ_TIMEOUT * 1000L, TimeUnit.MILLISECONDS);
        okHttpClient.setRetryOnConnectionFailure(true);
        return view;
    }

    /**
     * toolbar_right_icon belongs to the launch activity, so each new view reinstalls its listener;
     * the icon is shown only while the local server is alive.
     */
    private void assignClick() {
        toolbar_right_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built from the saved local IP plus the saved floor path, so it only resolves on
                // the local network.
                String url = "http://" + PreferenceManager.getInstance(mActivity).getLocalIPAddress() + PreferenceManager.getInstance(mActivity).getFloorAddress();
                showLog(TAG, "url: " + url);
                startActivity(new Intent(getActivity(), FloorPlanWebViewActivity.class).
                        putExtra("url", url).putExtra("title", name));
            }
        });
        refresh_img.setOnClickListener(this);
    }

    /**
     * Holds at most one open stream; getOverViewDetails closes the old one before replacing it,
     * and onPause closes and clears it.
     */
    private ServerSentEvent serverSentEvent;

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag re-enables reconnection in onClosed after a pause; the last known
        // local state decides whether to probe locally or go straight to the remote path.
        isConnectionClosed = false;
        if (IS_LOCAL_SERVER_ALIVE) {
            checkLocalServerAlive();
        } else {
            checkForRemoteConnection();
        }
    }

    /**
     * Opens the stream at /getroomsstream with the auth header, on the local IP when the local
     * server is alive and on AppConstants.HOST_NAME otherwise. Callers include OkHttp callbacks
     * and token refresh listeners, so UI work is posted to the UI thread.
     */
    private void getOverViewDetails() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (IS_LOCAL_SERVER_ALIVE) {
                    toolbar_right_icon.setVisibility(View.VISIBLE);
                } else {
                    toolbar_right_icon.setVisibility(View.GONE);
                }
            }
        });
        showLog(TAG, "fetching room details");
        showProgressDialog(mActivity, "", false);
        String hostName;
        if (IS_LOCAL_SERVER_ALIVE) {
            hostName = "http://" + PreferenceManager.getInstance(mActivity).getLocalIPAddress();
        } else {
            hostName = AppConstants.HOST_NAME;
        }
        showLog(TAG, "hostname" + hostName);

        Request request;
        // Request.Builder.url throws IllegalArgumentException for a malformed URL, for example a
        // bad saved IP; the method then shows a toast, drops the progress dialog and opens no
        // stream.
        try {
            request = new Request.Builder()
                    .url(hostName + "/getroomsstream")
                    .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                    .build();
        } catch (IllegalArgumentException e) {
            showToast(mActivity, getString(R.string.try_again));
            hideProgressDialog();
            return;
        }

        // Closing first keeps two streams from feeding parseResponse at the same time.
        if (serverSentEvent != null)
            serverSentEvent.close();
        serverSentEvent = new OkSse().newServerSentEvent(request, new ServerSentEvent.Listener() {
            @Override
            public void onOpen(ServerSentEvent sse, Response response) {
                // A successful open re-arms reconnection and swaps the refresh button for the
                // content.
                isConnectionClosed = false;
                showLog(TAG, "connection open");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        overview_ll.setVisibility(View.VISIBLE);
                        guest_name_tv.setVisibility(View.VISIBLE);
                        refresh_img.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                if (mActivity != null && isAdded()) {
                    if (isNeedToParse) {
                        showLog(TAG, "message received " + message);
                        // Matches the localized R.string.error text as a substring anywhere in the
                        // raw message, not a JSON field.
                        if (message.contains(getString(R.string.error))) {
                            if (IS_LOCAL_SERVER_ALIVE) {
                                // Clearing the flag before checkForRemoteConnection makes the next
                                // getOverViewDetails pick the remote host.
                                IS_LOCAL_SERVER_ALIVE = false;
                                checkForRemoteConnection();
                            } else {
                                retryCount++;
                                if (retryCount < RETRY_COUNT) {
                                    refreshRemoteConnectionParams();
                                } else {
                                    retryCount = 0;
                                    showToast(mActivity, getString(R.string.try_again));
                                }
                            }
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    parseResponse(message);
                                }
                            });
                        }
                    } else {
                        updateCounter++;
                        if (updateCounter > 3) {
                            isNeedToParse = true;
                            updateCounter = 0;
                        }
                    }
                }
            }

            @Override
            public void onComment(ServerSentEvent sse, String comment) {

            }

            @Override
            public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                return false;
            }

            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response) {
                return false;
            }

            @Override
            public void onClosed(ServerSentEvent sse) {
                if (mActivity != null && isAdded()) {
                    if (mActivity != null){
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                overview_ll.setVisibility(View.GONE);
                                refresh_img.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // Resetting here means a new stream always starts with a fresh count of
                    // skipped messages.
                    updateCounter = 0;
                    showLog(TAG, "connection closed :" + isConnectionClosed);
                    if (!isConnectionClosed) {
                        if (IS_LOCAL_SERVER_ALIVE) {
                            checkLocalServerAlive();
                        } else {
                            retryCount++;
                            if (retryCount < RETRY_COUNT) {
                                refreshRemoteConnectionParams();
                            } else {
                                retryCount = 0;
                                showToast(mActivity, getString(R.string.try_again));
                            }
                        }
                    }
                }
            }

            @Override
            public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                return null;
            }
        });
    }

    /**
     * After a successful token refresh the stream is reopened; on failure it only logs, so the
     * user has to tap refresh to try again.
     */
    private void refreshRemoteConnectionParams() {
        showProgressDialog(mActivity, "", false);
        showLog(TAG, "refreshRemoteConnectionParams");
        refreshToken(mActivity, new AmazonLoginListener() {
            @Override
            public void onSuccess() {
                hideProgressDialog();
                getOverViewDetails();
            }

            @Override
            public void onFailure() {
                hideProgressDialog();
                showLog(TAG, getString(R.string.try_again));
            }
        });
    }

    /**
     * Called on the UI thread, so it sets the greeting text directly. Each top-level key is
     * optional, and a message without one leaves that section unchanged.
     */
    private void parseResponse(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.has("greetingname")) {
                name = jsonObject.getString("greetingname");
                // The greeting wording reflects the connection: local means at home, remote means
                // outside.
                if (IS_LOCAL_SERVER_ALIVE) {
                    guest_name_tv.setText("Welcome Home " + name + "!");
                } else {
                    guest_name_tv.setText("Stay safe outside " + name + "!");
                }
            }
            // Entries are keyed by id; each yields two model copies with the same fields, and the
            // is_scene value puts one copy in rooms or scenes. For example
            // {"a":{"name":"Lamp","is_scene":"false"},"b":{"name":"Evening","is_scene":"true"}}
            // puts Lamp in rooms and Evening in scenes, and an entry without is_scene goes in
            // neither.
            if (jsonObject.has("quick_button")) {
                JSONObject object = jsonObject.getJSONObject("quick_button");
                Iterator keys = object.keys();
                overViewRoomModelsList.clear();
                overViewSceneModelsList.clear();
                while (keys.hasNext()) {
                    OverViewRoomModel overViewRoomModel = new OverViewRoomModel();
                    OverViewRoomModel overViewSceneModel = new OverViewRoomModel();
                    JSONObject details = object.getJSONObject(keys.next().toString());
                    if (details.has("name")) {
                        overViewRoomModel.setName(details.getString("name"));
                        overViewSceneModel.setName(details.getString("name"));
                    }
                    if (details.has("curr_state")) {
                        overViewRoomModel.setCurrState(details.getString("curr_state"));
                        overViewSceneModel.setCurrState(details.getString("curr_state"));
                    }
                    if (details.has("room")) {
                        overViewRoomModel.setRoom(details.getString("room"));
                        overViewSceneModel.setRoom(details.getString("room"));
                    }
                    if (details.has("is_scene")) {
                        // org.json getString converts a JSON boolean to text, so both false and
                        // "false" select rooms; any other value, including "False", selects
                        // scenes.
                        if (details.getString("is_scene").equals("false")) {
                            overViewRoomModelsList.add(overViewRoomModel);
                        } else {
                            overViewSceneModelsList.add(overViewSceneModel);
                        }
                    }
                }

                // Both comparators call getName on every entry, so each entry is expected to carry
                // a name. Scenes sort case-sensitively and rooms case-insensitively: "apple" and
                // "Bravo" give Bravo, apple for scenes but apple, Bravo for rooms.
                Comparator<OverViewRoomModel> nameComparator = (o1, o2) -> o1.getName().compareTo(o2.getName());
                Collections.sort(overViewSceneModelsList, nameComparator);

                if (mActivity != null){
                    // runOnUiThread runs at once when already on the UI thread, so the room sort
                    // and both notifications happen before parsing goes on to members.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Collections.sort(overViewRoomModelsList, new Comparator<OverViewRoomModel>() {
                                public int compare(OverViewRoomModel lhs, OverViewRoomModel rhs) {
                                    return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                                }
                            });
                            overViewRoomAdapter.notifyDataSetChanged();
                            overViewSceneAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            // Members keep the JSON key order and are not sorted; any missing field stays unset on
            // the model.
            if (jsonObject.has("whoisin")) {
                JSONObject object = jsonObject.getJSONObject("whoisin");
                Iterator keys = object.keys();
                overViewMemberModelsList.clear();
                while (keys.hasNext()) {
                    OverViewMemberModel overViewMemberModel = new OverViewMemberModel();
                    JSONObject details = object.getJSONObject(keys.next().toString());
                    if (details.has("memberid")) {
                        overViewMemberModel.setMemberid(details.getString("memberid"));
                    }
                    if (details.has("firstname")) {
                        overViewMemberModel.setFirstname(details.getString("firstname"));
                    }
                    if (details.has("lastname")) {
                        overViewMemberModel.setLastname(details.getString("lastname"));
                    }
                    if (details.has("presence")) {
                        overViewMemberModel.setPresence(details.getString("presence"));
                    }
                    if (details.has("lastupdated_human")) {
                        overViewMemberModel.setLastupdatedHuman(details.getString("lastupdated_human"));
                    }

                    overViewMemberModelsList.add(overViewMemberModel);
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        overViewMemberAdapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (JSONException e) {
            // A malformed message only shows a retry toast; the stream stays open and the next
            // message is parsed normally.
            showToast(mActivity, getString(R.string.retry));
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is set before closing so the onClosed that follows sees a deliberate close and
        // does not reconnect.
        isConnectionClosed = true;
        if (serverSentEvent != null)
            serverSentEvent.close();
        serverSentEvent = null;
    }

    @Override
    public void onClick(View v) {
        // Refresh always probes the local server first, whatever the last known state was.
        switch (v.getId()) {
            case R.id.refresh_img:
                checkLocalServerAlive();
                break;
        }

    }

    /**
     * Sends a GET to /getserveralive on the saved local IP. A 2xx body containing "success" marks
     * the server alive and opens the local stream. A network failure, a non-2xx status or any
     * other body clears the flag and falls back to the remote path. Callbacks run on an OkHttp
     * thread, so view changes are posted.
     */
    private void checkLocalServerAlive() {
        showProgressDialog(mActivity, "", false);
        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                .url("http://" + PreferenceManager.getInstance(mActivity).getLocalIPAddress() + "/getserveralive")
                .build();
        showLog(TAG, request.url() + ": url");
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                showLog(TAG, "local server failed" + e);
                IS_LOCAL_SERVER_ALIVE = false;
                hideProgressDialog();
                checkForRemoteConnection();
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                hideProgressDialog();
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it, which is why only the
                    // unsuccessful branch closes it explicitly.
                    if (response.body().string().contains("success")) {
                        IS_LOCAL_SERVER_ALIVE = true;
                        showLog(TAG, "local server working");
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toolbar_right_icon.setVisibility(View.VISIBLE);
                            }
                        });
                        getOverViewDetails();
                    } else {
                        IS_LOCAL_SERVER_ALIVE = false;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toolbar_right_icon.setVisibility(View.GONE);
                            }
                        });
                        checkForRemoteConnection();
                    }
                } else {
                    response.body().close();
                    IS_LOCAL_SERVER_ALIVE = false;
                    checkForRemoteConnection();
                }
            }
        });
    }

    /**
     * With no auth token the login view is shown. With a token but no public hostname the
     * connection parameters are refreshed first. Only when both are present does the remote stream
     * open.
     */
    private void checkForRemoteConnection() {
        if (PreferenceManager.getInstance(mActivity).getAuthToken().isEmpty()) {
            showAmazonLoginView();
        } else if (PreferenceManager.getInstance(mActivity).getPublicHostname().isEmpty()) {
            refreshRemoteConnectionParams();
        } else {
            getOverViewDetails();
        }
    }
}
