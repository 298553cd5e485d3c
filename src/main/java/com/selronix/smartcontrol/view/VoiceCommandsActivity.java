/*
 * Fetches the hub's list of voice commands and shows it as one flat list. onCreate binds an
 * ArrayAdapter to commandsList and calls getVoiceCommands, which builds the request against the
 * local or default host and receives the answer on an OkHttp background thread. parseResponse runs
 * on the UI thread and flattens the sections into commandsList, so section headers and commands
 * share the same plain row layout.
 */
package com.selronix.smartcontrol.view;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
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
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the hub's voice commands: each section's name in capitals, followed by its commands.
 */
public class VoiceCommandsActivity extends AppCompatActivity {

    private static final String TAG = "VoiceCommandsActivity";
    private Toolbar toolbar;
    private CustomTextView toolbar_title;
    private ListView commands_lv;
    /**
     * Headers and commands are mixed in this one list; only their capitals mark which rows are
     * headers.
     */
    private ArrayList<String> commandsList = new ArrayList<>();
    private ArrayAdapter<String> commandsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_commands);
        toolbar = findViewById(R.id.toolbar);
        toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        //get supported action bar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar_title.setText("Voice Commands");
        commands_lv = findViewById(R.id.commands_lv);
        // The adapter keeps this list object, so parseResponse must clear and refill it rather
        // than replace it.
        commandsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, commandsList);
        commands_lv.setAdapter(commandsAdapter);
        getVoiceCommands();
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

    private void getVoiceCommands() {
        try {
            AndroidAppUtils.showProgressDialog(this, "", true);
            // get host name, either local server or default host
            String mHostName = AppConstants.HOST_NAME;
            // The flag is read on each load, so the request goes to whichever host is current at
            // that moment.
            if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
                mHostName = "http://" + PreferenceManager.getInstance(this).getLocalIPAddress();
            }
            final Request request = new Request.Builder().url(mHostName + GlobalKeys.KEY_GETVOICECOMMANDS)
                    .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).build();
            AndroidAppUtils.showLog(TAG, request.url() + ": url");
            // A fresh client per load; the callback runs off the UI thread, and every outcome
            // hides the dialog shown above.
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    AndroidAppUtils.showLog(TAG, "request failed");
                    AndroidAppUtils.hideProgressDialog();
                    AndroidAppUtils.showToast(VoiceCommandsActivity.this, getString(R.string.try_again));
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    AndroidAppUtils.hideProgressDialog();
                    // Read on the call thread before switching threads, and kept final for the UI
                    // runnable.
                    final String msg = response.body().string();
                    AndroidAppUtils.showLog(TAG, "response: " + msg);
                    if (response.isSuccessful()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                parseResponse(msg);
                            }
                        });
                    } else {
                        AndroidAppUtils.showToast(VoiceCommandsActivity.this, getString(R.string.try_again));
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
            // A top-level key equal to the error string resource means the hub refused; the list
            // keeps its previous rows.
            if (object.has(getString(R.string.error))) {
                AndroidAppUtils.showToast(this, getString(R.string.try_again));
                return;
            }
            JSONArray sections = object.getJSONArray(GlobalKeys.KEY_RESPONSE_SECTIONS);
            // Cleared only after the error check and the sections lookup succeed, so a response
            // without sections leaves the old rows in place.
            commandsList.clear();
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                // For example, a section named lights with titles "turn on" and "turn off" yields
                // the rows LIGHTS, turn on, turn off.
                commandsList.add(section.getString(GlobalKeys.KEY_RESPONSE_NAME).toUpperCase());
                JSONArray titles = section.getJSONArray(GlobalKeys.KEY_RESPONSE_TITLES);
                for (int j = 0; j < titles.length(); j++) {
                    commandsList.add(titles.getString(j));
                }
            }
            commandsAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
