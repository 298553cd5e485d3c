/*
 * Lets the user change the saved local server address, and saves it only after the server at that
 * address answers a liveness probe. Tapping the toolbar's right text trims the entry and, if it is
 * not empty, calls checkLocalServerAlive, which sends an asynchronous plain-HTTP GET to
 * /getserveralive. A reply whose body contains the success string sets the static
 * IS_LOCAL_SERVER_ALIVE flag, stores the address in PreferenceManager and closes the screen. A
 * failed request or an unparsable URL shows error_tv for five seconds instead. Other screens, such
 * as HistoryActivity, read that flag to choose their host.
 */
package com.selronix.smartcontrol.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.utils.AppConstants;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class EditIPAddress extends AppCompatActivity {

    private static final String TAG = "EditIPAddress";
    private Toolbar toolbar;
    private CustomTextView toolbar_title;
    private CustomTextView right_tv;
    /**
     * Prefilled in onCreate with the stored local address, so the user edits the current value
     * rather than typing it from scratch.
     */
    private EditText ip_addr_et;
    /**
     * Made VISIBLE when the probe fails or the URL cannot be built, then INVISIBLE again after
     * 5000 ms, which keeps its space in the layout.
     */
    private CustomTextView error_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_ipaddress);
        toolbar = findViewById(R.id.toolbar);
        toolbar_title = 
        toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        //get supported action bar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The built-in title is turned off because toolbar_title shows the text. The up arrow
        // enabled here reports its click as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // set values to views
        toolbar_title.setText(R.string.ip_addr);
        ip_addr_et = findViewById(R.id.ip_addr_et);
        error_tv = findViewById(R.id.error_tv);
        right_tv = toolbar.findViewById(R.id.right_tv);
        right_tv.setVisibility(View.VISIBLE);
        // ip address from shared prefernces
        ip_addr_et.setText(PreferenceManager.getInstance(EditIPAddress.this).getLocalIPAddress());

        right_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only surrounding whitespace is removed; any other text, including a port such as
                // host:8080, goes into the URL as typed.
                String new_ip_addr = ip_addr_et.getText().toString().trim();
                if(new_ip_addr.isEmpty()){
                    AndroidAppUtils.showToast(EditIPAddress.this,"IP Address can't be empty");
                } else {
                    checkLocalServerAlive(new_ip_addr);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Going up leaves without probing or saving, so the stored address and the alive
                // flag stay as they were.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkLocalServerAlive(final String new_ip_addr){
        // show progress dialog
        AndroidAppUtils.showProgressDialog(EditIPAddress.this,"",false);
        try {
            // make request to local server using url
            OkHttpClient httpClient = new OkHttpClient();

            final Request request = new Request.Builder().url("http://" + new_ip_addr + "/getserveralive").build();
            AndroidAppUtils.showLog(TAG,request.url() + ": url");

            Call call = httpClient.newCall(request);

            // enqueue returns at once and runs the request on an OkHttp worker thread, so both
            // callbacks run off the main thread and must post any view change to the UI thread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // local server failed
                    AndroidAppUtils.showLog(TAG,"local server failed");
                    // This flag is global. Once it is false, other screens such as history go back
                    // to the default host name, so only the saved address failing turns it off.
                    if (new_ip_addr.equals(PreferenceManager.getInstance(EditIPAddress.this).getLocalIPAddress()))
                        AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                    AndroidAppUtils.hideProgressDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            error_tv.setVisibility(View.VISIBLE);
                        }
                    });

                    // hide error message after 5secs
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            error_tv.setVisibility(View.INVISIBLE);
                        }
                    },5000);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // The dialog is hidden before the status is checked, so it closes on every
                    // HTTP reply, not only a successful one.
                    AndroidAppUtils.hideProgressDialog();
                    // local server success
                    if(response.isSuccessful()){
                        String strResponse = response.body().string();
                        // A 2xx status is not enough: the body must also contain the success
                        // string, or the address is not saved and the flag is not changed.
                        if(strResponse.contains(getString(R.string.success))){
                            // connected to local server
                            AppConstants.IS_LOCAL_SERVER_ALIVE = true;
                            AndroidAppUtils.showLog(TAG,"local server working");
                            // save local ip in shared preferences
                            PreferenceManager.getInstance(EditIPAddress.this).setLocalIPAddresss(new_ip_addr);
                        }
                    } else {
                        // A non-2xx body is never read, so it is closed here to release the
                        // connection.
                        response.body().close();
                    }
                    // The screen closes after any HTTP reply. An address that answered without the
                    // success string is therefore left unsaved and no error label is shown.
                    finish();
                }
            });
        } catch (IllegalArgumentException e){
            // Reached only for failures while building the request. Network errors after enqueue
            // arrive in onFailure instead.
            e.printStackTrace();
            // invalid urls are thrown here, we have to thow warning msg in UI thread
            AndroidAppUtils.hideProgressDialog();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    error_tv.setVisibility(View.VISIBLE);
                }
            });
            // hide error message after 5secs
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    error_tv.setVisibility(View.INVISIBLE);
                }
            },5000);
        }


    }
}
