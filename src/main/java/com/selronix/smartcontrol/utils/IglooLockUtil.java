/*
 * Asks the server to create an access code for a lock device and a visitor name, then shows the
 * code in a dialog from which it can be shared. All the work starts in the constructor: it posts
 * the request asynchronously, and the response callback moves to the activity's UI thread to parse
 * the code and template and build the dialog. The share button sends the template followed by the
 * code through the system chooser, then dismisses the dialog.
 */
package com.selronix.smartcontrol.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class IglooLockUtil {
    private final static String TAG = "IglooLockUtil";
    Context mContext;
    Activity mActivity;
    /**
     * Filled on the UI thread when the reply is parsed and read later by the share click; both
     * stay "" if the reply JSON lacks them.
     */
    String code = "";
    String template = "";
    AlertDialog alertDialog;
    private LayoutInflater mLayoutInflater;

    /**
     * Sends the request as soon as the object is built; a transport failure only shows a "try
     * again" toast.
     */
    public IglooLockUtil(String deviceId, Activity activity, String strVisitorName) {
        AndroidAppUtils.showLog(TAG, "roomId" + deviceId + "visitorName" + strVisitorName);
        mActivity = activity;
        String hostURL = "";
        // The local server is used when it is alive, otherwise the fixed host name, as in the
        // other network helpers.
        if(AppConstants.IS_LOCAL_SERVER_ALIVE) {
            hostURL = "http://"+ PreferenceManager.getInstance(mActivity).getLocalIPAddress();
        }
        else
        hostURL = AppConstants.HOST_NAME;
        OkHttpClient client = new OkHttpClient();
        String url = HttpUrl.parse(hostURL + "/createigloohomelockcode")
                .newBuilder()
                .build()
                .toString();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("did", deviceId);
            postBody.put("name", strVisitorName);
            AndroidAppUtils.showLog(TAG, postBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        RequestBody body = RequestBody.create(JSON, postBody.toString());


        Request request = new Request.Builder()
                .url(url)
                .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                .post(body)
                .build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");
        // The reply body is read once into msg, because an OkHttp body can only be consumed a
        // single time.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                AndroidAppUtils.showLog(TAG, "request failed");
                AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                final String msg = response.body().string();
                AndroidAppUtils.showLog(TAG, "response lock commands: " + msg + "\n" + response.isSuccessful());
                AndroidAppUtils.showLog(TAG, "response lock response: " + response);
                if (response.isSuccessful()) {
                    // Success is detected by the body containing the text of the code string
                    // resource, not by parsing the JSON first.
                    if (msg.contains(mActivity.getString(R.string.code))) {
                        // The dialog is built here because views may only be created and shown on
                        // the UI thread, and this callback runs on OkHttp's thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                // A parse failure is only printed, and the dialog still opens,
                                // showing whatever code was last stored.
                                try {
                                    JSONObject obj = new JSONObject(msg);
                                    code = obj.getString("code");
                                    template = obj.getString("template");
                                    AndroidAppUtils.showLog(TAG, "response lock template: " + template);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.OtpAlertDialogios);
                                ViewGroup viewGroup = mActivity.findViewById(android.R.id.content);
                                mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                final View dialogView = mLayoutInflater.inflate(R.layout.ios_share, viewGroup, false);
                                TextView t = dialogView.findViewById(R.id.title);
                                t.setText(code);
                                // alertDialog is assigned before show, so it is set by the time
                                // this listener can run.
                                dialogView.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_SUBJECT, template);
                                        intent.putExtra(Intent.EXTRA_TEXT, template + code);
                                        mActivity.startActivity(Intent.createChooser(intent, "Share via"));
                                        alertDialog.dismiss();
                                    }
                                });
                                builder.setView(dialogView);
                                alertDialog = builder.create();
                                alertDialog.show();
                            }
                        });
                    }
                    // Checked independently of the code branch, so a body containing both strings
                    // both opens the dialog and shows the toast.
                    if (msg.contains(mActivity.getString(R.string.error))) {
                        AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
                    }
                }
            }
        });

    }
}
