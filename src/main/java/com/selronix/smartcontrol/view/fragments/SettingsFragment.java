package com.selronix.smartcontrol.view.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.customviews.CustomTextViewBold;
import com.selronix.smartcontrol.iclasses.AmazonLoginListener;
import com.selronix.smartcontrol.iclasses.GlobalVariables;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.utils.AppConstants;
import com.selronix.smartcontrol.view.EditIPAddress;
import com.selronix.smartcontrol.view.FloorPlanIpAddress;
import com.selronix.smartcontrol.view.LaunchScreen;
import com.selronix.smartcontrol.view.VoiceCommandsActivity;
import com.selronix.smartcontrol.view.WebViewActivity;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for clicks, the volume seek bar, pull-to-refresh and the push
 * switch, so each callback below runs for any view that registered this instance. OkHttp callbacks
 * arrive on background threads, so view changes are posted through
 * LaunchScreen.mActivity.runOnUiThread.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, SwipeRefreshLayout.OnRefreshListener, CompoundButton.OnCheckedChangeListener {
    private final static String TAG = SettingsFragment.class.getSimpleName();
    private View view;
    private CustomTextViewBold user_name;
    private CustomTextView user_email, logout, plan_tv, version_tv, connection_tv, ip_addr_tv, ip_floor_tv, greeting_name_tv, more_tv, feedback_tv
            , server_tv, volume_tv;
    private SeekBar volume_seekbar;
    private RelativeLayout voice_rl, plan_rl, manage_rl, ip_add_rl, floor_add_rl, localaccount_rl;
    /**
     * plan_url and accnt_url are filled only by parseResponse and are opened by onClick, so before
     * the first settings response they are null. local_url_final is derived from the server's
     * local_url.
     */
    private String plan_url, accnt_url, local_url, local_url_final;
    private Switch push_switch;
    private PreferenceManager preferenceManager;
    private ImageView amazon_login_im;
    private LinearLayout knowledg_ll, chat_ll, feedback_ll, info_ll, amazon_ll;
    private SwipeRefreshLayout refresh_layout;
    private RequestContext requestContext;
    /**
     * Counts remote getSettings attempts that came back with an error. It grows by one for each
     * failure, and the fifth failure resets it to zero and shows a toast instead of refreshing
     * again.
     */
    private int retryCount = 0;
    private OkHttpClient okHttpClient;
    /**
     * Decides what a toggle of push_switch does: true sends a delete of the device token, false
     * sends a save. It is set from server replies and from the revert paths in the token
     * callbacks, not from the switch position itself.
     */
    private  boolean isPushEnabled = false ;
    /**
     * One spinner is shared by every request in this fragment. Each request shows it before it
     * starts and dismisses it in its callbacks, so overlapping requests can hide it early.
     */
    private KProgressHUD kProgressHUD;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        // initViews must run before assignClicks, because assignClicks registers listeners on the
        // fields that initViews assigns.
        initViews();
        assignClicks();
        // The request context is tied to this fragment and must exist before
        // initialiseAmazonLoginListeners registers the authorize listener on it.
        requestContext = RequestContext.create(this);

        // connection, read and write timeouts
        okHttpClient = new OkHttpClient();
        // The timeout constants are in seconds and are turned into milliseconds as longs. For
        // example, a value of 10 becomes 10000 ms, and the long multiply cannot overflow int.
        okHttpClient.setConnectTimeout(AppConstants.CONNECTION_TIMEOUT * 1000L, TimeUnit.MILLISECONDS);
        okHttpClient.setReadTimeout(AppConstants.READ_TIMEOUT * 1000L, TimeUnit.MILLISECONDS);
        // The write timeout reuses READ_TIMEOUT; there is no separate write constant.
        okHttpClient.setWriteTimeout(AppConstants.READ_TIMEOUT * 1000L, TimeUnit.MILLISECONDS);
        okHttpClient.setRetryOnConnectionFailure(true);

        // amazon login authorise
        initialiseAmazonLoginListeners();

        return view;
    }

    private void initViews() {
        info_ll = view.findViewById(R.id.info_ll);
        amazon_ll = view.findViewById(R.id.amazon_ll);
        user_name = view.findViewById(R.id.user_name);
        user_email = view.findViewById(R.id.user_email);
        logout = view.findViewById(R.id.logout);
        feedback_ll = view.findViewById(R.id.feedback_ll);
        connection_tv = view.findViewById(R.id.connection_tv);
        ip_addr_tv = view.findViewById(R.id.ip_addr_tv);
        ip_floor_tv = view.findViewById(R.id.ip_floor_tv);
        server_tv = view.findViewById(R.id.server_tv);
        volume_tv = view.findViewById(R.id.volume_tv);
        greeting_name_tv = view.findViewById(R.id.greeting_name_tv);
        more_tv = view.findViewById(R.id.more_tv);
        knowledg_ll = view.findViewById(R.id.knowledg_ll);
        chat_ll = view.findViewById(R.id.chat_ll);
        ip_add_rl = view.findViewById(R.id.ip_add_rl);
        floor_add_rl = view.findViewById(R.id.floor_add_rl);
        feedback_tv = view.findViewById(R.id.feedback_tv);
        version_tv = view.findViewById(R.id.version_tv);
        plan_tv = view.findViewById(R.id.plan_tv);
        amazon_login_im = view.findViewById(R.id.amazon_login_im);
        volume_seekbar = view.findViewById(R.id.volume_seekbar);
        // With a maximum of 100, the progress value is used directly as a percentage in volume_tv
        // and as the vol query value in setVolume.
        volume_seekbar.setMax(100);
        volume_seekbar.setOnSeekBarChangeListener(this);
        voice_rl = view.findViewById(R.id.voice_rl);
        plan_rl = view.findViewById(R.id.plan_rl);
        manage_rl = view.findViewById(R.id.manage_rl);
        localaccount_rl = view.findViewById(R.id.localaccount_rl);
        push_switch = view.findViewById(R.id.push_switch);
        refresh_layout = view.findViewById(R.id.refresh_layout);

        preferenceManager = PreferenceManager.getInstance(getContext());

        // The saved login status picks which panel shows: the user info block with a logout
        // button, or the Login with Amazon button. The name and email come from static
        // AppConstants values rather than from preferences.
        if (preferenceManager.getAmazonLoginStatus()) {
            info_ll.setVisibility(View.VISIBLE);
            amazon_ll.setVisibility(View.GONE);
            user_email.setText(AppConstants.AMAZON_EMAIL);
            user_name.setText(AppConstants.AMAZON_USERNAME);
            logout.setVisibility(View.VISIBLE);
        } else {
            info_ll.setVisibility(View.GONE);
            amazon_ll.setVisibility(View.VISIBLE);
            user_email.setText("");
            user_name.setText("");
            logout.setVisibility(View.GONE);

        }

        // This uses whatever IS_LOCAL_SERVER_ALIVE holds when the view is built. The probe in
        // onResume later corrects the label through setStatusForLocalConnection, which changes
        // plan_rl, manage_rl and more_tv but leaves localaccount_rl as set here.
        if(AppConstants.IS_LOCAL_SERVER_ALIVE){
            connection_tv.setText(getString(R.string.home));

            plan_rl.setVisibility(View.GONE);
            manage_rl.setVisibility(View.GONE);
            more_tv.setVisibility(View.VISIBLE);
            localaccount_rl.setVisibility(View.VISIBLE);
        }else{
            connection_tv.setText(getString(R.string.away));

            plan_rl.setVisibility(View.VISIBLE);
            manage_rl.setVisibility(View.VISIBLE);
            more_tv.setVisibility(View.GONE);
            localaccount_rl.setVisibility(View.GONE);
        }


        version_tv.setText(GlobalVariables.APP_VERSION);
        refresh_layout.setOnRefreshListener(this);

        // The spinner is built on LaunchScreen.mActivity rather than the fragment's context. It is
        // not cancellable, so it stays up until a callback or a delayed dismiss hides it.
        kProgressHUD = KProgressHUD.create(LaunchScreen.mActivity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);



    }

    /**
     * Posts the stored push token with fcm set to "Y" to /deleteapndevicetoken on the current base
     * URL. A reply containing the success text turns the switch off and clears isPushEnabled. A
     * network failure or a reply containing the error text puts the switch back on.
     */
    private void deleteDeviceToken(){

        // Shown through runOnUiThread so the spinner call is correct whichever thread reaches this
        // method.
        LaunchScreen.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                kProgressHUD.show();
            }
        });

        String url = "";
        // The same base-URL rule applies to all server requests here: the local IP over plain HTTP
        // while the local server is marked alive, otherwise the remote host name.
        if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
            PreferenceManager preferenceManager = PreferenceManager.getInstance(LaunchScreen.mActivity);
            url = "http://"+ preferenceManager.getLocalIPAddress();
        }else {
            url =  AppConstants.HOST_NAME;
        }

        // The builder adds no query parameters. Parsing and rebuilding only normalises the URL
        // string before it goes into the request.
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url + "/deleteapndevicetoken").newBuilder();

        url = httpBuilder.build().toString();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject postdata = new JSONObject();
        try {
            postdata.put("devicetoken", PreferenceManager.getInstance(getContext()).getDevicePushToken());
            postdata.put("fcm", "Y");
            AndroidAppUtils.showLog(TAG, postdata.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, postdata.toString());
        Request request = new Request.Builder()
                .url(url)
                .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).post(body)
                .build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                AndroidAppUtils.showLog(TAG, "request failed");
                kProgressHUD.dismiss();
                AndroidAppUtils.showToast(LaunchScreen.mActivity, LaunchScreen.mActivity.getString(R.string.try_again));
                // Reverts the switch to on because the delete did not happen. The listener is
                // removed around setChecked so the programmatic change does not call
                // onCheckedChanged and start another request.
                LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isPushEnabled = true;
                        push_switch.setOnCheckedChangeListener(null);
                        push_switch.setChecked(true);
                        push_switch.setOnCheckedChangeListener(SettingsFragment.this);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                kProgressHUD.dismiss();
                String responseStr = response.body().string();
                AndroidAppUtils.showLog(TAG, "delete device token`: " + responseStr);
                if (response.isSuccessful()) {
                    // Only 2xx replies are inspected. The body is matched by substring against the
                    // localized success and error strings, and the two checks are independent.
                    if (responseStr.contains(LaunchScreen.mActivity.getString(R.string.success))) {
                        LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isPushEnabled = false;
                                push_switch.setOnCheckedChangeListener(null);
                                push_switch.setChecked(false);
                                push_switch.setOnCheckedChangeListener(SettingsFragment.this);

                            }
                        });
                    }
                    if (responseStr.contains(LaunchScreen.mActivity.getString(R.string.error))) {
                        AndroidAppUtils.showToast(LaunchScreen.mActivity, LaunchScreen.mActivity.getString(R.string.try_again));
                        LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isPushEnabled = true;
                                push_switch.setOnCheckedChangeListener(null);
                                push_switch.setChecked(true);
                                push_switch.setOnCheckedChangeListener(SettingsFragment.this);
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Posts the stored push token with fcm set to "Y" to /saveapndevicetoken. This mirrors
     * deleteDeviceToken, but failures move the switch back to off, because the user had just
     * turned it on.
     */
    private void updateDeviceToken() {

        LaunchScreen.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                kProgressHUD.show();
            }
        });
        String url = "";
        if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
            PreferenceManager preferenceManager = PreferenceManager.getInstance(LaunchScreen.mActivity);
            url = "http://"+ preferenceManager.getLocalIPAddress();
        }else {
            url =  AppConstants.HOST_NAME;
        }

        HttpUrl.Builder httpBuilder = HttpUrl.parse(url + "/saveapndevicetoken").newBuilder();

        url = httpBuilder.build().toString();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject postdata = new JSONObject();
        try {
            postdata.put("devicetoken", PreferenceManager.getInstance(getContext()).getDevicePushToken());
            postdata.put("fcm", "Y");
            AndroidAppUtils.showLog(TAG, postdata.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, postdata.toString());
        Request request = new Request.Builder()
                .url(url)
                .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).post(body)
                .build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                AndroidAppUtils.showLog(TAG, "request failed");
                kProgressHUD.dismiss();
                AndroidAppUtils.showToast(LaunchScreen.mActivity, LaunchScreen.mActivity.getString(R.string.try_again));
                LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The save failed, so the switch and flag return to the off state. The
                        // listener is detached around the change to avoid a new request.
                        isPushEnabled = false;
                        push_switch.setOnCheckedChangeListener(null);
                        push_switch.setChecked(false);
                        push_switch.setOnCheckedChangeListener(SettingsFragment.this);

                    }
                });

            }

            @Override
            public void onResponse(Response response) throws IOException {
                kProgressHUD.dismiss();
                String responseStr = response.body().string();
                AndroidAppUtils.showLog(TAG, "update device token`: " + responseStr);
                if (response.isSuccessful()) {
                    if (responseStr.contains(LaunchScreen.mActivity.getString(R.string.success))) {
                        // The switch is already on from the user's toggle, so only the flag
                        // changes. The next toggle will then take the delete path.
                        isPushEnabled = true;
                        AndroidAppUtils.showLog(TAG, "ispushenabled true" );
                    }
                    if (responseStr.contains(LaunchScreen.mActivity.getString(R.string.error))) {
                        AndroidAppUtils.showToast(LaunchScreen.mActivity, LaunchScreen.mActivity.getString(R.string.try_again));
                        AndroidAppUtils.showLog(TAG, "ispushenabled false" );
                        LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isPushEnabled = false;
                                push_switch.setOnCheckedChangeListener(null);
                                push_switch.setChecked(false);
                                push_switch.setOnCheckedChangeListener(SettingsFragment.this);

                            }
                        });
                    }
                }
            }
        });
    }


    private void assignClicks() {
        logout.setOnClickListener(this);
        voice_rl.setOnClickListener(this);
        plan_rl.setOnClickListener(this);
        manage_rl.setOnClickListener(this);
        localaccount_rl.setOnClickListener(this);
        more_tv.setOnClickListener(this);
        knowledg_ll.setOnClickListener(this);
        chat_ll.setOnClickListener(this);
        feedback_ll.setOnClickListener(this);
        amazon_login_im.setOnClickListener(this);
        ip_add_rl.setOnClickListener(this);
        floor_add_rl.setOnClickListener(this);

    }

    /**
     * requestContext.onResume lets Login with Amazon deliver a pending authorize result to the
     * listener registered in initialiseAmazonLoginListeners.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (requestContext != null)
            requestContext.onResume();

        ip_addr_tv.setText(PreferenceManager.getInstance(getContext()).getLocalIPAddress());
        String url = PreferenceManager.getInstance(getContext()).getFloorAddress();
        // Shows the part of the floor address after its first "?". For "host/plan?abc" the label
        // is "abc". With no "?", indexOf returns -1, substring(0) runs, and the whole string is
        // shown.
        ip_floor_tv.setText(url.substring(url.indexOf("?") + 1));
        // The probe runs again on every resume, so returning from the IP editing screens re-tests
        // the connection with the new address.
        checkLocalServerAlive();
    }


    /**
     * Sends a GET to /getsettings on the current base URL. A clean reply is passed to
     * parseResponse on the UI thread. An error reply or a non-2xx status either flips from local
     * to remote or retries the remote side through a token refresh.
     */
    public void getSettings() {
        try {
            LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    kProgressHUD.show();
                }
            });
            String url = "", urlAppend = "/getsettings", finalUrl = "";
            if (AppConstants.IS_LOCAL_SERVER_ALIVE) {

                url = "http://"+ PreferenceManager.getInstance(getContext()).getLocalIPAddress();
            }else {
                url =  AppConstants.HOST_NAME;
            }
            finalUrl = url + urlAppend;
            HttpUrl.Builder httpBuilder = HttpUrl.parse(finalUrl).newBuilder();

            // The builder is checked for null, but HttpUrl.parse(finalUrl) is already dereferenced
            // on the line above, so a URL that cannot be parsed ends up in the catch block below.
            if (httpBuilder != null) {
                url = httpBuilder.build().toString();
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
                                // Every outcome stops the pull-to-refresh indicator, which
                                // onRefresh started indirectly.
                                refresh_layout.setRefreshing(false);
                            }
                        });
                        AndroidAppUtils.showLog(TAG, "request failed");
                        AndroidAppUtils.showToast(LaunchScreen.mActivity, getActivity().getString(R.string.try_again));
                        kProgressHUD.dismiss();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        kProgressHUD.dismiss();
                        LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refresh_layout.setRefreshing(false);
                            }
                        });
                        final String msg = response.body().string();
                        AndroidAppUtils.showLog(TAG, "response: " + msg);
                        if (response.isSuccessful()) {
                            // An error body from the local server clears the local flag and
                            // retries remotely. From the remote server, failures one to four
                            // refresh the token, which calls getSettings again on success; the
                            // fifth resets the count and shows a toast.
                            if (msg.contains(LaunchScreen.mActivity.getString(R.string.error))) {
                                if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
                                    AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                                    checkForRemoteConnection();
                                } else {

                                    retryCount += 1;
                                    if (retryCount < 5) {
                                        refreshRemoteConnectionParams();
                                    }else {
                                        retryCount= 0 ;
                                        AndroidAppUtils.showToast(getActivity(), getString(R.string.try_again));
                                    }
                                }
                            } else {
                                // parseResponse touches views, so it is posted to the UI thread.
                                if (LaunchScreen.mActivity != null) {
                                    LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            parseResponse(msg);
                                        }
                                    });
                                }
                            }

                        } else {
                            // A non-2xx status is handled the same way as an error body: fall back
                            // from local to remote, or count a remote retry.
                            if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
                                AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                                checkForRemoteConnection();
                            } else {

                                retryCount += 1;
                                if (retryCount < 5) {
                                    refreshRemoteConnectionParams();
                                }else {
                                    retryCount= 0 ;
                                    AndroidAppUtils.showToast(getActivity(), getString(R.string.try_again));
                                }
                            }

                        }
                    }
                });
            }


        } catch (Exception e) {
            AndroidAppUtils.showLog(TAG, "jordan");
            e.printStackTrace();
            AndroidAppUtils.showToast(getActivity(), getActivity().getString(R.string.try_again));
            refresh_layout.setRefreshing(false);
        }finally{
            // The delayed dismiss is posted after every call, whether or not an exception
            // occurred. It hides the spinner 2000 ms later even if the response has not arrived.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    kProgressHUD.dismiss();
                }
            }, 2000);
        }

    }


    /**
     * Sends the level as a GET to /adjustvolume. For vol 40 the URL ends in
     * "/adjustvolume?vol=40". The label updates only after a reply containing the success text.
     */
    public void setVolume(int vol) {
        LaunchScreen.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                kProgressHUD.show();
            }
        });
        String url = "", urlAppend = "/adjustvolume", finalUrl = "";
        if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
            url = "http://"+ PreferenceManager.getInstance(getContext()).getLocalIPAddress();
        }else{
            url = AppConstants.HOST_NAME;
        }

        finalUrl = url + urlAppend;
        HttpUrl.Builder httpBuilder = HttpUrl.parse(finalUrl).newBuilder();

        httpBuilder.addQueryParameter("vol", "" + vol);

        url = httpBuilder.build().toString();
        Request request = new Request.Builder()
                .url(url)
                .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                .build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                AndroidAppUtils.showLog(TAG, "request failed");
                kProgressHUD.dismiss();
                AndroidAppUtils.showToast(getActivity(), getActivity().getString(R.string.try_again));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                kProgressHUD.dismiss();
                String responseStr = response.body().string();
                AndroidAppUtils.showLog(TAG, "response voice commands: " + responseStr);
                if (response.isSuccessful()) {
                    if (responseStr.contains(getString(R.string.success))) {
                        if (LaunchScreen.mActivity != null) {
                            LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The label is taken from the seek bar's current progress, not
                                    // from vol. If the bar moved again before the reply, the newer
                                    // position is shown.
                                    volume_tv.setText(volume_seekbar.getProgress() + "%");
                                }
                            });
                        }
                    }
                    if (responseStr.contains(getActivity().getString(R.string.error))) {
                        AndroidAppUtils.showToast(getActivity(), getActivity().getString(R.string.try_again));
                    }

                }
            }
        });
    }

    //settings
    private void parseResponse(String msg) {
        try {
            // Each key is optional, and a missing key leaves the earlier value on screen or in its
            // field. A JSONException stops parsing at the failing key, so fields set before it
            // stay applied.
            JSONObject jsonObject = new JSONObject(msg);
            if (jsonObject.has("plan")) {
                String plan = jsonObject.getString("plan");
                plan_tv.setText(plan + " ");
            }
            if (jsonObject.has("plan_url")) {
                plan_url = jsonObject.getString("plan_url");
            }
            if (jsonObject.has("account_url")) {
                accnt_url = jsonObject.getString("account_url");
            }
            if (jsonObject.has("local_url")) {
                local_url = jsonObject.getString("local_url");
                local_url_final  = "https://"+ local_url.replace(".local","").toLowerCase();
                AndroidAppUtils.showLog(TAG, "local url: "+ local_url_final);
            }
            if (jsonObject.has("version")) {
                String ver = jsonObject.getString("version");
                server_tv.setText(ver);
            }
            if (jsonObject.has("speaker")) {
                JSONObject speakerObject = jsonObject.getJSONObject("speaker");
                if (speakerObject.has("greeting")) {
                    String greeting_name = speakerObject.getString("greeting");
                    greeting_name_tv.setText(greeting_name);
                }
                if (speakerObject.has("volume")) {
                    String volStr = speakerObject.getString("volume");
                    volume_tv.setText(volStr + "%");
                    // The listener is removed while the server value is applied, so setProgress
                    // does not run onProgressChanged. volume_tv already has the server text.
                    volume_seekbar.setOnSeekBarChangeListener(null);
                    volume_seekbar.setProgress(Integer.parseInt(volStr));
                    volume_seekbar.setOnSeekBarChangeListener(this);
                }
            }
            // The switch listener is attached only inside this block, so the push switch does
            // nothing until a settings reply includes fcm_devicetokens. The stored token is
            // compared case-insensitively with each listed token.
            if (jsonObject.has("fcm_devicetokens")) {
                JSONArray jsonArray = jsonObject.getJSONArray("fcm_devicetokens");
                String lastvalue = PreferenceManager.getInstance(LaunchScreen.mActivity).getDevicePushToken();
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (lastvalue.equalsIgnoreCase(jsonArray.getString(i))) {
                            AndroidAppUtils.showLog(TAG, " device token exists");
                            isPushEnabled = true;
                            // The checked state is set before the listener is attached, so a first
                            // parse does not fire onCheckedChanged and send a save request.
                            push_switch.setChecked(true);
                            push_switch.setOnCheckedChangeListener(this);
                            return;
                        }
                    }
                    // The stored token was not found, so the switch keeps its current position and
                    // isPushEnabled keeps its current value; only the listener is attached.
                    push_switch.setOnCheckedChangeListener(this);
                }else {
                    isPushEnabled = false;
                    push_switch.setChecked(false);
                    push_switch.setOnCheckedChangeListener(this);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Most entries open only when the local server is marked alive or the user is logged in
        // with Amazon; otherwise a login prompt toast is shown. Help, chat, feedback, login and
        // the address screens have no such check.
        switch (view.getId()) {
            case R.id.voice_rl:
                if (AppConstants.IS_LOCAL_SERVER_ALIVE || preferenceManager.getAmazonLoginStatus()) {
                    startActivity(new Intent(getActivity(), VoiceCommandsActivity.class));
                }else {
                    AndroidAppUtils.showToast(getActivity(), getString(R.string.plz_login_amzn));
                }

                break;
            case R.id.plan_rl:
                if (AppConstants.IS_LOCAL_SERVER_ALIVE || preferenceManager.getAmazonLoginStatus()) {
                    startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", plan_url));
                }else {
                    AndroidAppUtils.showToast(getActivity(), getString(R.string.plz_login_amzn));
                }

                break;
            case R.id.manage_rl:
                if (AppConstants.IS_LOCAL_SERVER_ALIVE || preferenceManager.getAmazonLoginStatus()) {
                    startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", accnt_url));
                }else {
                    AndroidAppUtils.showToast(getActivity(), getString(R.string.plz_login_amzn));
                }
                break;
            case R.id.more_tv:
                if (AppConstants.IS_LOCAL_SERVER_ALIVE || preferenceManager.getAmazonLoginStatus()) {
                    AndroidAppUtils.showLog(TAG, "local_url_final :" + local_url_final);

                    // Opens the local server's settings page on the stored IP. local_url_final is
                    // only logged here and is not used for the URL.
                    String url = "http://"+ PreferenceManager.getInstance(getContext()).getLocalIPAddress() + "/settings?min=1";
                    AndroidAppUtils.showLog(TAG, "url: "+ url);
                    startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", url));
                }else {
                    AndroidAppUtils.showToast(getActivity(), getString(R.string.plz_login_amzn));
                }
                break;
            case R.id.localaccount_rl:
                String url = "http://"+ PreferenceManager.getInstance(getContext()).getLocalIPAddress() + "/login?min=1";
                // The stored IP is also copied into AppConstants.LOCAL_IP before the local login
                // page opens in the web view.
                AppConstants.LOCAL_IP = PreferenceManager.getInstance(getContext()).getLocalIPAddress();
                AndroidAppUtils.showLog(TAG, "url: "+ url);
                startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", url));
                break;

            case R.id.knowledg_ll:
                startActivity(new Intent(getActivity(),WebViewActivity.class).putExtra("url", "https://www.smarthome.example/index"));
                break;
            case R.id.chat_ll:
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/SampleAssistantBot"));
                startActivity(i);
                break;
            case R.id.feedback_ll:
                startActivity(new Intent(getActivity(),WebViewActivity.class).putExtra("url", "https://www.smarthome.example/about-us/#help"));
                break;
            case R.id.logout:
                logoutUser();
                break;
            case R.id.amazon_login_im:
                // Starts the Login with Amazon flow with the profile and user ID scopes. The
                // result goes to the listener registered on requestContext, not to this method.
                AuthorizationManager.authorize(new AuthorizeRequest.Builder(requestContext)
                        .addScopes(ProfileScope.profile(), ProfileScope.userId())
                        .build());
                break;
            case R.id.ip_add_rl:
                startActivity(new Intent(getActivity(), EditIPAddress.class));
                break;
            case R.id.floor_add_rl:
                startActivity(new Intent(getActivity(), FloorPlanIpAddress.class));
                break;

        }
    }

    /**
     * Signs out of Login with Amazon. On success it cancels all notifications, clears the static
     * host name and token plus their saved copies and the login flag, and switches the panel back
     * to the login button. On failure it only shows a toast.
     */
    private void logoutUser() {
        LaunchScreen.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                kProgressHUD.show();
            }
        });

        AuthorizationManager.signOut(getActivity(), new Listener<Void, AuthError>() {
            @Override
            public void onSuccess(Void aVoid) {
                AndroidAppUtils.showLog(TAG, "logout successfull");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                        // With HOST_NAME and the saved auth token empty, the next
                        // checkForRemoteConnection takes its login-prompt branch instead of
                        // calling the remote server.
                        AppConstants.HOST_NAME = "";
                        AppConstants.AUTH_TOKEN = "";
                        preferenceManager.setAmazonLoginStatus(false);
                        preferenceManager.setPublicHostname("");
                        preferenceManager.setAuthToken("");
                        kProgressHUD.dismiss();
                        logout.setVisibility(View.GONE);
                        info_ll.setVisibility(View.GONE);
                        amazon_ll.setVisibility(View.VISIBLE);
                        user_email.setText("");
                        user_name.setText("");
                    }
                });

            }

            @Override
            public void onError(AuthError authError) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        kProgressHUD.dismiss();
                        AndroidAppUtils.showToast(LaunchScreen.mActivity, "Logout Failed!!");
                    }
                });
                AndroidAppUtils.showLog(TAG, "logout failed");
            }
        });
    }


    // seekbars
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs on every change, from a drag or from setProgress, so the label follows the thumb.
        // The server is not contacted until the touch ends.
        volume_tv.setText(progress + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Sends one request per drag, at release. If neither connection nor login allows it, the
        // bar resets to 0, which makes onProgressChanged show "0%".
        if (AppConstants.IS_LOCAL_SERVER_ALIVE || preferenceManager.getAmazonLoginStatus()) {
            setVolume(seekBar.getProgress());
        }else {
            AndroidAppUtils.showToast(getActivity(), getString(R.string.plz_login_amzn));
            seekBar.setProgress(0);
        }

    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts the same probe chain as onResume. The indicator is stopped by
        // getSettings or checkForRemoteConnection.
        checkLocalServerAlive();
    }

    // login authorize
    // registers the listener for login with amazon
    private void initialiseAmazonLoginListeners() {
        AndroidAppUtils.showLog(TAG, "inside initialiseAmazonLoginListeners  ");
        // The listener is registered once, during onCreateView. Its success path stores the access
        // token, passes it to a Cognito credentials provider, sets the login flag and fetches the
        // user profile.
        requestContext.registerListener(new AuthorizeListener() {
            @Override
            public void onSuccess(AuthorizeResult authorizeResult) {

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AndroidAppUtils.showLog(TAG, "client id: " + authorizeResult.getClientId() + " " + authorizeResult.getRedirectURI());
                        AndroidAppUtils.showLog(TAG, "jordan2: access token received");

                    }
                });

                // The access token is stored both statically for request headers and in
                // preferences, where checkForRemoteConnection reads it.
                AppConstants.AUTH_TOKEN = authorizeResult.getAccessToken();
                preferenceManager.setAuthToken(authorizeResult.getAccessToken());

                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        LaunchScreen.mActivity.getApplicationContext(),    // get the context for the application
                        "YOUR_COGNITO_IDENTITY_POOL_ID",    // Identity Pool ID
                        GlobalVariables.COGNITO_REGION          // Region of your Identity Pool
                );
                final HashMap<String, String> logins = new HashMap<>();
                // The Cognito logins map keys the Login with Amazon token by the provider name
                // that Cognito expects for this identity source.
                logins.put("www.amazon.com", authorizeResult.getAccessToken());
                credentialsProvider.setLogins(logins);

                // set boolean login successfull =true;
                preferenceManager.setAmazonLoginStatus(true);
                AndroidAppUtils.showToast(getActivity(), LaunchScreen.mActivity.getString(R.string.login_sucess));


                // Both profile callbacks are empty, so success or failure of the profile fetch has
                // no effect in this fragment.
                AndroidAppUtils.fetchUserProfile(getActivity(), new AmazonLoginListener() {
                    @Override
                    public void onSuccess() {
                    }
                    @Override
                    public void onFailure() {
                    }
                });
            }

            @Override
            public void onError(AuthError authError) {
                AndroidAppUtils.showToast(getActivity(), getString(R.string.login_fail));
            }

            @Override
            public void onCancel(AuthCancellation authCancellation) {
                AndroidAppUtils.showToast(getActivity(), getString(R.string.login_cancel));

            }
        });
    }

    /**
     * Sends an unauthenticated GET to /getserveralive on the stored IP. A 2xx body containing the
     * success text marks the local server alive, updates the labels and loads settings; any other
     * result clears the flag and tries the remote path.
     */
    private void checkLocalServerAlive() {
        LaunchScreen.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                kProgressHUD.show();
            }
        });
        String url = "http://"+ PreferenceManager.getInstance(getContext()).getLocalIPAddress() + "/getserveralive";
        Request request = new Request.Builder()
                .url(url)
                .build();

        AndroidAppUtils.showLog(TAG, request.url() + ": url");
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                AndroidAppUtils.showLog(TAG, "local server failed");
                AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                kProgressHUD.dismiss();
                // Only the network-failure path refreshes the home/away labels. A reply that is
                // not a success clears the flag without relabelling.
                setStatusForLocalConnection();
                checkForRemoteConnection();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                kProgressHUD.dismiss();
                if (response.isSuccessful()) {
                    if (response.body().string().contains(getString(R.string.success))) {
                        AppConstants.IS_LOCAL_SERVER_ALIVE = true;
                        AndroidAppUtils.showLog(TAG, "local server working");
                        setStatusForLocalConnection();
                        getSettings();
                    }else {
                        AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                        checkForRemoteConnection();
                    }
                }else{
                    // The body is closed when it is not read, so OkHttp can release the
                    // connection.
                    response.body().close();
                    AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                    checkForRemoteConnection();


                }
            }
        });

    }

    /**
     * Relabels the connection as home or away from the static flag on the UI thread. Plan and
     * manage rows become visible in both states; only more_tv depends on the flag.
     */
    private void setStatusForLocalConnection() {
        if (LaunchScreen.mActivity != null) {
            LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(AppConstants.IS_LOCAL_SERVER_ALIVE ){
                        connection_tv.setText(LaunchScreen.mActivity.getString(R.string.home));
                        plan_rl.setVisibility(View.VISIBLE);
                        manage_rl.setVisibility(View.VISIBLE);
                        more_tv.setVisibility(View.VISIBLE);
                    }else{
                        connection_tv.setText(LaunchScreen.mActivity.getString(R.string.away));
                        plan_rl.setVisibility(View.VISIBLE);
                        manage_rl.setVisibility(View.VISIBLE);
                        more_tv.setVisibility(View.GONE);
                    }
                }
            });

        }
    }

    /**
     * With no saved auth token, it asks the user to log in. With a token but no public host name,
     * it refreshes connection parameters, and that path calls getSettings on success. With both
     * present, it loads settings from the remote host.
     */
    private void checkForRemoteConnection() {
        if (PreferenceManager.getInstance(getContext()).getAuthToken().isEmpty()) {
            LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh_layout.setRefreshing(false);
                }
            });
            AndroidAppUtils.showLog(TAG,"auth token is empty");
            AndroidAppUtils.showToast(LaunchScreen.mActivity, getString(R.string.plz_login_amzn));
        }else if(PreferenceManager.getInstance(getContext()).getPublicHostname().isEmpty()){
            AndroidAppUtils.showLog(TAG,"public hostname is empty");
            // The refresh indicator is stopped right after the token refresh starts, not when it
            // finishes.
            refreshRemoteConnectionParams();
            LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh_layout.setRefreshing(false);
                }
            });
        }
        else{
            getSettings();
        }
    }

    /**
     * Asks AndroidAppUtils.refreshToken to renew the remote connection data. On success
     * getSettings runs again, which is how the retry loop in getSettings continues. On failure the
     * result is only logged.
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
                kProgressHUD.dismiss();
                getSettings();

            }

            @Override
            public void onFailure() {
                kProgressHUD.dismiss();
                AndroidAppUtils.showLog(TAG, getString(R.string.try_again));
            }
        });

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The new checked value is ignored, and isPushEnabled picks the request. For example, with
        // isPushEnabled false, turning the switch on calls updateDeviceToken, and a later toggle
        // after a success reply calls deleteDeviceToken.
        if(isPushEnabled )
            deleteDeviceToken();
        else
            updateDeviceToken();
    }
}
