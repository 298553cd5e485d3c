/*
 * Remote control for one TV identified by the id and didx extras. onCreate builds one button per
 * entry of KEYS and an apps list, then getAppList fetches the TV's apps from the hub and
 * parseResponse fills two parallel lists, names for display and commands to send. Every key or app
 * tap goes through sendCommand, which adds the command to the device URL built by deviceUrl and
 * fires a request whose result is reported only when it fails. One OkHttpClient is shared by all
 * requests of the screen.
 */
package com.selronix.smartcontrol.view;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.iclasses.GlobalKeys;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote control of one TV: a pad of keys and the TV's apps. A key or an app tap sends its command
 * to the hub.
 */
public class TvRemoteActivity extends AppCompatActivity {

    private static final String TAG = "TvRemoteActivity";
    /**
     * Key commands in the order of the 3-column pad, so the arrows form a cross around "ok".
     */
    private static final String[] KEYS = {"power", "up", "home", "left", "ok", "right", "back", "down",
            "mute", "volup", "voldown"};
    private Toolbar toolbar;
    private CustomTextView toolbar_title;
    private GridLayout keys_gl;
    private ListView apps_lv;
    /**
     * Display names, index-matched with appCommands; the adapter shows these while a tap reads the
     * command at the same position.
     */
    private ArrayList<String> appNames = new ArrayList<>();
    /**
     * Command for each app, filled in step with appNames inside the same loop.
     */
    private ArrayList<String> appCommands = new ArrayList<>();
    private ArrayAdapter<String> appsAdapter;
    private OkHttpClient client = new OkHttpClient();
    /**
     * Identify the TV on every request through deviceUrl; they stay empty if the intent carries no
     * extras.
     */
    private String device_id = "", device_idx = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_remote);
        toolbar = findViewById(R.id.toolbar);
        toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        //get supported action bar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            device_id = bundle.getString("id");
            device_idx = bundle.getString("didx");
            toolbar_title.setText(bundle.getString("title"));
        }
        keys_gl = findViewById(R.id.keys_gl);
        // Each button shows its raw command string and sends that same string; the loop variable
        // is final so each listener keeps its own key.
        for (final String key : KEYS) {
            Button button = new Button(this);
            button.setText(key);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCommand(key);
                }
            });
            // Buttons are added in KEYS order, so the grid's column count from the layout decides
            // where each key lands.
            keys_gl.addView(button);
        }
        apps_lv = findViewById(R.id.apps_lv);
        // The adapter wraps appNames itself, so clearing and refilling that list followed by
        // notifyDataSetChanged updates the rows.
        appsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, appNames);
        apps_lv.setAdapter(appsAdapter);
        apps_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes appCommands because both lists were filled together in
                // parseResponse.
                sendCommand(appCommands.get(position));
            }
        });
        getAppList();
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
     * Either the local server or the default host, followed by the given path, with the TV's did
     * and didx.
     */
    private HttpUrl.Builder deviceUrl(String path) {
        // The local flag is checked on each call, so each request goes to whichever host is
        // current when it is built.
        String mHostName = AppConstants.HOST_NAME;
        if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
            mHostName = "http://" + PreferenceManager.getInstance(this).getLocalIPAddress();
        }
        // Returns the builder rather than a URL so sendCommand can append its command parameter
        // before building; e.g. for the "ok" key the URL is the host plus KEY_TRIGGERTVREMOTE with
        // PARAM_DID, PARAM_DIDX and then PARAM_COMMAND set to ok.
        return HttpUrl.parse(mHostName + path).newBuilder()
                .addQueryParameter(GlobalKeys.PARAM_DID, device_id)
                .addQueryParameter(GlobalKeys.PARAM_DIDX, device_idx);
    }

    private void getAppList() {
        try {
            AndroidAppUtils.showProgressDialog(this, "", true);
            final Request request = new Request.Builder().url(deviceUrl(GlobalKeys.KEY_GETAPPLIST).build())
                    .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).build();
            AndroidAppUtils.showLog(TAG, request.url() + ": url");
            // The callback runs off the UI thread, so the parse is posted back with runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    AndroidAppUtils.showLog(TAG, "request failed");
                    AndroidAppUtils.hideProgressDialog();
                    AndroidAppUtils.showToast(TvRemoteActivity.this, getString(R.string.try_again));
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    AndroidAppUtils.hideProgressDialog();
                    final String msg = response.body().string();
                    AndroidAppUtils.showLog(TAG, "response: " + msg);
                    // Any occurrence of the error string anywhere in the body counts as failure,
                    // not only an error key.
                    if (response.isSuccessful() && !msg.contains(getString(R.string.error))) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                parseResponse(msg);
                            }
                        });
                    } else {
                        AndroidAppUtils.showToast(TvRemoteActivity.this, getString(R.string.try_again));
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
            // The body must be a top-level JSON array of objects, each with a name and a command
            // field.
            JSONArray apps = new JSONArray(msg);
            // Both lists are cleared together so a new parse starts them from the same empty
            // state.
            appNames.clear();
            appCommands.clear();
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                appNames.add(app.getString(GlobalKeys.KEY_RESPONSE_NAME));
                appCommands.add(app.getString(GlobalKeys.PARAM_COMMAND));
            }
            appsAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one command without a progress dialog, so keys can be tapped in quick succession;
     * success is silent and only a failure or an error body shows a toast.
     */
    private void sendCommand(String command) {
        try {
            final Request request = new Request.Builder().url(deviceUrl(GlobalKeys.KEY_TRIGGERTVREMOTE)
                    .addQueryParameter(GlobalKeys.PARAM_COMMAND, command).build())
                    .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).build();
            AndroidAppUtils.showLog(TAG, request.url() + ": url");
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    AndroidAppUtils.showLog(TAG, "request failed");
                    AndroidAppUtils.showToast(TvRemoteActivity.this, getString(R.string.try_again));
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    String msg = response.body().string();
                    AndroidAppUtils.showLog(TAG, "response: " + msg);
                    if (!response.isSuccessful() || msg.contains(getString(R.string.error))) {
                        AndroidAppUtils.showToast(TvRemoteActivity.this, getString(R.string.try_again));
                    }
                }
            });
        } catch (Exception e) {
            // Reached when the host string does not parse into a URL, since deviceUrl then has no
            // builder to return.
            e.printStackTrace();
            AndroidAppUtils.showToast(this, getString(R.string.try_again));
        }
    }
}
