/*
 * Shows one automation's triggers and device actions, fetched from a home server, and lets the
 * user enable, disable, delete or edit it. Each resume or pull-to-refresh first probes the local
 * server. A reply containing the success string sends the fetch to the local IP; otherwise
 * checkForRemoteConnection asks for a login, refreshes remote parameters, or fetches from the
 * remote host. The static AppConstants.IS_LOCAL_SERVER_ALIVE flag set by that probe picks the base
 * URL for the fetch, the enable toggle and the delete call, and an error reply on the local path
 * clears it and falls back to remote. OkHttp callbacks arrive off the main thread, so view changes
 * are posted with runOnUiThread.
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
import com.selronix.smartcontrol.adapter.AutomationDetailsAdapter;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.customviews.NonScrollListView;
import com.selronix.smartcontrol.iclasses.AmazonLoginListener;
import com.selronix.smartcontrol.model.AutomationDetailsModel;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.utils.AppConstants;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own pull-to-refresh listener and as the click listener for the enable, delete and
 * edit views.
 */
public class AutomationRoutineDetails extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener
{
    private static final String TAG = AutomationRoutineDetails.class.getSimpleName();
    private Activity mActivity;
    private Toolbar toolbar;
    private ImageView toolbar_rightIcon;
    private CustomTextView toolbar_title, disable_tv, delete_tv;
    private SwipeRefreshLayout refresh_layout;
    private NonScrollListView devices_lv, triggers_lv;
    private ArrayList<AutomationDetailsModel> triggerList, devicesList;
    private AutomationDetailsAdapter triggerDetailsAdapter, devicesDetailsAdapter;
    private KProgressHUD kProgressHUD;
    /**
     * Counts consecutive remote error replies in getAutomationsDetails; it is set back to 0 only
     * when it reaches 5, so at most four token refreshes are tried before the retry toast appears.
     */
    private int retryCount = 0;
    /**
     * ID comes from the auto_id extra and type from the fetched JSON; both are spliced into the
     * edit page URL, so type stays empty until the first successful parse.
     */
    private String ID = "", type = "";
    /**
     * Mirrors the server's enabled state; it decides which value EnableDisable sends and is
     * flipped only after the server confirms.
     */
    private boolean isEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_automation_detials);

        mActivity = this;
        toolbar = findViewById(R.id.toolbar);
        toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        toolbar_rightIcon = toolbar.findViewById(R.id.toolbar_right_icon);
        setSupportActionBar(toolbar);
        // The toolbar's own title view replaces the action bar title, and the up arrow is handled
        // in onOptionsItemSelected.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar_title.setText(R.string.automation);
        // The edit icon starts visible; the local probe hides it again whenever the local server
        // cannot be reached.
        toolbar_rightIcon.setVisibility(View.VISIBLE);
        toolbar_rightIcon.setImageResource(R.drawable.edit);
        refresh_layout = findViewById(R.id.refresh_layout);
        refresh_layout.setOnRefreshListener(this);
        devices_lv = findViewById(R.id.devices_lv);
        triggers_lv = findViewById(R.id.triggers_lv);
        disable_tv = findViewById(R.id.disable_tv);
        delete_tv = findViewById(R.id.delete_tv);

        // Without extras ID stays empty and the toolbar keeps the generic automation title; a
        // bundle lacking auto_id makes getString return null, leaving ID null.
        if (getIntent().getExtras() != null)
        {
            ID = getIntent().getExtras().getString("auto_id");
            String name = getIntent().getExtras().getString("auto_name");
            toolbar_title.setText(name);
        }

        // parseResponse clears and refills these same list objects and then calls
        // notifyDataSetChanged on the adapters built from them.
        triggerList = new ArrayList<>();
        devicesList = new ArrayList<>();
        triggerDetailsAdapter = new AutomationDetailsAdapter(this, triggerList);
        devicesDetailsAdapter = new AutomationDetailsAdapter(this, devicesList);
        triggers_lv.setAdapter(triggerDetailsAdapter);
        devices_lv.setAdapter(devicesDetailsAdapter);

        assignClicks();
    }

    private void assignClicks()
    {
        disable_tv.setOnClickListener(this);
        delete_tv.setOnClickListener(this);
        toolbar_rightIcon.setOnClickListener(this);
    }

    /**
     * Reruns the same probe-then-fetch sequence as onResume; the spinner is stopped later in that
     * sequence's callbacks, not here.
     */
    @Override
    public void onRefresh()
    {
        checkLocalServerAlive();
    }

    /**
     * Runs on every return to the screen, so the details are fetched again after the edit page
     * closes as well as on first start.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        checkLocalServerAlive();
    }

    /**
     * Probes GET /getserveralive on the stored local IP. Only a 2xx reply whose body contains the
     * success string counts as alive; every other outcome clears the flag, hides the edit icon and
     * hands over to checkForRemoteConnection.
     */
    private void checkLocalServerAlive()
    {
        AndroidAppUtils.showProgressDialog(mActivity, "", false);
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url("http://" + PreferenceManager.getInstance(this).getLocalIPAddress() + "/getserveralive").build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");
        okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                AndroidAppUtils.showLog(TAG, "local server failed");
                // Written from OkHttp's background thread; getAutomationsDetails, EnableDisable
                // and Delete read this static flag later to choose their base URL.
                AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                // The edit page is loaded from the local IP, so the edit icon is hidden whenever
                // the local server is not reachable.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        toolbar_rightIcon.setVisibility(View.INVISIBLE);
                    }
                });
                AndroidAppUtils.hideProgressDialog();
                checkForRemoteConnection();
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                // Hidden before the body is inspected, because each branch below either stops here
                // or leads to a method that opens its own dialog.
                AndroidAppUtils.hideProgressDialog();
                if (response.isSuccessful())
                {
                    // string() reads the whole body and closes it, so the body is consumed once on
                    // this branch.
                    if (response.body().string().contains(getString(R.string.success)))
                    {
                        AppConstants.IS_LOCAL_SERVER_ALIVE = true;
                        AndroidAppUtils.showLog(TAG, "local server working");
                        // The flag is true at this point, so the fetch goes to the local IP.
                        getAutomationsDetails();
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                toolbar_rightIcon.setVisibility(View.VISIBLE);
                            }
                        });
                    } else
                    {
                        AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                toolbar_rightIcon.setVisibility(View.INVISIBLE);
                            }
                        });
                        checkForRemoteConnection();
                    }
                } else
                {
                    // The body is closed explicitly because this branch never reads it with
                    // string().
                    response.body().close();
                    AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            toolbar_rightIcon.setVisibility(View.INVISIBLE);
                        }
                    });
                    checkForRemoteConnection();
                }
            }
        });
    }

    /**
     * Chooses the remote route. With no auth token the user must log in; with a token but no
     * public hostname the connection parameters are refreshed first; otherwise the details are
     * fetched from AppConstants.HOST_NAME, since every caller clears the flag before calling here.
     */
    private void checkForRemoteConnection()
    {
        if (PreferenceManager.getInstance(this).getAuthToken().isEmpty())
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Stops the pull-to-refresh spinner because no fetch follows on this path.
                    refresh_layout.setRefreshing(false);
                }
            });
            AndroidAppUtils.showLog(TAG, "auth token is empty");
            LaunchScreen.showAmazonLoginView();
        } else
        {
            if (PreferenceManager.getInstance(this).getPublicHostname().isEmpty())
            {
                AndroidAppUtils.showLog(TAG, "public hostname is empty");
                refreshRemoteConnectionParams();
            } else
            {
                getAutomationsDetails();
            }
        }
    }

    /**
     * Shows a progress dialog and asks AndroidAppUtils.refreshToken for new remote parameters.
     * Success runs the fetch again, still against the remote host because the flag stays false;
     * failure only stops the spinner and logs, with no toast.
     */
    private void refreshRemoteConnectionParams()
    {
        AndroidAppUtils.showProgressDialog(mActivity, "", false);
        AndroidAppUtils.refreshToken(this, new AmazonLoginListener()
        {
            @Override
            public void onSuccess()
            {
                AndroidAppUtils.hideProgressDialog();
                getAutomationsDetails();
            }

            @Override
            public void onFailure()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refresh_layout.setRefreshing(false);
                    }
                });
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showLog(TAG, getString(R.string.try_again));
            }
        });
    }

    /**
     * Fetches the automation with GET /getroomautomation?id=ID from the local IP or the remote
     * host, as the flag decides. Error replies on the local path fall back to remote through
     * checkForRemoteConnection. On the remote path they call refreshRemoteConnectionParams, which
     * calls back here, a loop that retryCount cuts off.
     */
    public void getAutomationsDetails()
    {
        try
        {
            // The finally block also hides this dialog two seconds after the request is queued,
            // whether or not a reply has come.
            AndroidAppUtils.showProgressDialog(mActivity, "", true);
            String BASE_URL;
            if (AppConstants.IS_LOCAL_SERVER_ALIVE)
            {
                BASE_URL = "http://" + PreferenceManager.getInstance(this).getLocalIPAddress();
            } else
            {
                BASE_URL = AppConstants.HOST_NAME;
            }
            OkHttpClient client = new OkHttpClient();
            HttpUrl.Builder urlBuilder = HttpUrl.parse(BASE_URL + "/getroomautomation").newBuilder();
            // ID + "" turns a null ID into the text "null"; with ID 42 the URL becomes
            // BASE_URL/getroomautomation?id=42.
            urlBuilder.addQueryParameter("id", ID + "");
            if (urlBuilder != null)
            {
                String url = urlBuilder.build().toString();
                // AppConstants.AUTH_TOKEN is sent under the KEY_AUTH_KEY header on local and
                // remote calls alike.
                Request request = new Request.Builder().url(url).header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).build();
                AndroidAppUtils.showLog(TAG, request.url() + ": url");
                client.newCall(request).enqueue(new com.squareup.okhttp.Callback()
                {
                    @Override
                    public void onFailure(Request request, IOException e)
                    {
                        // A network failure stops the spinner and shows the retry toast, without
                        // changing the flag or retrying.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                refresh_layout.setRefreshing(false);
                            }
                        });
                        AndroidAppUtils.showLog(TAG, "request failed");
                        AndroidAppUtils.showToast(AutomationRoutineDetails.this, getString(R.string.try_again));
                        AndroidAppUtils.hideProgressDialog();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException
                    {
                        AndroidAppUtils.hideProgressDialog();
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                refresh_layout.setRefreshing(false);
                            }
                        });
                        // Read before the status check, so the body is consumed and logged on
                        // every reply, successful or not.
                        final String responseResult = response.body().string();
                        AndroidAppUtils.showLog(TAG, "response: " + responseResult);
                        if (response.isSuccessful())
                        {
                            // A 2xx body containing the error string is handled like a non-2xx
                            // status: the same local-to-remote fallback or bounded remote retry as
                            // below.
                            if (responseResult.contains(getString(R.string.error)))
                            {
                                if (AppConstants.IS_LOCAL_SERVER_ALIVE)
                                {
                                    AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                                    checkForRemoteConnection();
                                } else
                                {
                                    // Starting from 0, error replies one to four raise it to 1
                                    // through 4, and each starts a token refresh and a new fetch;
                                    // the fifth raises it to 5, fails the test, resets it to 0 and
                                    // shows the retry toast instead.
                                    ++retryCount;
                                    if (retryCount < 5)
                                    {
                                        refreshRemoteConnectionParams();
                                    } else
                                    {
                                        retryCount = 0;
                                        AndroidAppUtils.showToast(AutomationRoutineDetails.this, getString(R.string.try_again));
                                    }
                                }
                            } else
                            {
                                // Parsing runs on the main thread because parseResponse changes
                                // the adapters' lists; inside it, the nested runOnUiThread calls
                                // therefore run at once.
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        parseResponse(responseResult);
                                    }
                                });
                            }
                        } else
                        {
                            if (AppConstants.IS_LOCAL_SERVER_ALIVE)
                            {
                                AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                                checkForRemoteConnection();
                            } else
                            {
                                ++retryCount;
                                if (retryCount < 5)
                                {
                                    refreshRemoteConnectionParams();
                                } else
                                {
                                    retryCount = 0;
                                    AndroidAppUtils.showToast(AutomationRoutineDetails.this, getString(R.string.try_again));
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e)
        {
            // Exceptions thrown while building or queueing the request end up here, for example a
            // null from HttpUrl.parse when the base URL is not a valid http URL. Errors inside the
            // callbacks happen later on another thread and are not caught here.
            AndroidAppUtils.showLog(TAG, "alex");
            e.printStackTrace();
            AndroidAppUtils.showToast(this, getString(R.string.try_again));
        } finally
        {
            // Runs as soon as enqueue returns, not after the reply, so the dialog is gone after
            // two seconds at the latest, even while the request is still pending.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    AndroidAppUtils.hideProgressDialog();
                }
            }, 2000);
        }
    }

    /**
     * Fills the screen from a JSON object with optional enabled, type, triggers and devices keys;
     * a key missing from the reply leaves that part of the screen as it was.
     */
    private void parseResponse(String responseResult)
    {
        try
        {
            JSONObject mainObject = new JSONObject(responseResult);
            if (mainObject.has("enabled"))
            {
                // getString returns JSON booleans as text too, so both true and "true" arrive as
                // strings; any value other than a case-insensitive "false" counts as enabled.
                String enabledStatus = mainObject.getString("enabled");
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The button offers the opposite action: a disabled routine shows the
                        // enable label on green, an enabled one the disable label on red.
                        if (enabledStatus.equalsIgnoreCase("false"))
                        {
                            isEnabled = false;
                            disable_tv.setText(getString(R.string.enable));
                            disable_tv.setBackgroundColor(getResources().getColor(R.color.green));
                        } else
                        {
                            isEnabled = true;
                            disable_tv.setText(getString(R.string.disable));
                            disable_tv.setBackgroundColor(getResources().getColor(R.color.red));
                        }
                    }
                });
            }
            if (mainObject.has("type"))
            {
                type = mainObject.getString("type");
            }
            if (mainObject.has("triggers"))
            {
                // triggers is an object keyed by id, not an array; each value becomes one row with
                // its optional name, type and typename.
                JSONObject triggersObject = mainObject.getJSONObject("triggers");
                Iterator iterator = triggersObject.keys();
                // Cleared only when the key is present, so a reply without triggers keeps the
                // earlier rows.
                triggerList.clear();
                while (iterator.hasNext())
                {
                    String key = (String) iterator.next();
                    AutomationDetailsModel automationDetailsModel = new AutomationDetailsModel();
                    JSONObject trigger_object = triggersObject.getJSONObject(key);
                    if (trigger_object.has("name"))
                    {
                        automationDetailsModel.setName(trigger_object.getString("name"));
                    }
                    if (trigger_object.has("type"))
                    {
                        automationDetailsModel.setType(trigger_object.getString("type"));
                    }
                    if (trigger_object.has("typename"))
                    {
                        automationDetailsModel.setTypename(trigger_object.getString("typename"));
                    }
                    triggerList.add(automationDetailsModel);
                }

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        triggerDetailsAdapter.notifyDataSetChanged();
                    }
                });
            }
            if (mainObject.has("devices"))
            {
                JSONObject devicesObject = mainObject.getJSONObject("devices");
                Iterator iterator = devicesObject.keys();
                devicesList.clear();
                while (iterator.hasNext())
                {
                    String key = (String) iterator.next();
                    // Each device entry needs an on object and adds no rows without one. Every
                    // member of on becomes its own row carrying the parent's starttime and
                    // endtime, so a device whose on holds two actions with starttime 08:00 yields
                    // two rows, both starting at 08:00.
                    JSONObject devices_object = devicesObject.getJSONObject(key);
                    if (devices_object.has("on"))
                    {
                        JSONObject onObject = devices_object.getJSONObject("on");
                        Iterator iterate = onObject.keys();
                        while (iterate.hasNext())
                        {
                            String on_key = (String) iterate.next();
                            JSONObject on_object = onObject.getJSONObject(on_key);
                            AutomationDetailsModel automationDetailsModel = new AutomationDetailsModel();
                            if (on_object.has("name"))
                            {
                                automationDetailsModel.setName(on_object.getString("name"));
                            }
                            if (on_object.has("type"))
                            {
                                automationDetailsModel.setType(on_object.getString("type"));
                            }
                            if (on_object.has("typename"))
                            {
                                automationDetailsModel.setTypename(on_object.getString("typename"));
                            }
                            // Tags these rows with the devices string, a value that trigger rows
                            // never receive.
                            automationDetailsModel.setAutomationType(getString(R.string.devices));
                            if (devices_object.has("starttime"))
                            {
                                automationDetailsModel.setStartTime(devices_object.getString("starttime"));
                            }
                            if (devices_object.has("endtime"))
                            {
                                automationDetailsModel.setEndTime(devices_object.getString("endtime"));
                            }
                            devicesList.add(automationDetailsModel);
                        }
                    }
                }

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AndroidAppUtils.showLog(TAG, devicesList.size() + " devicelist size");
                        devicesDetailsAdapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (JSONException e)
        {
            // A JSONException ends parsing where it occurs and is only printed; the user sees
            // nothing.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up arrow simply closes the screen without setting a result.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks the server to flip the routine. isEnabled true sends enabled=0 and false sends
     * enabled=1, with roomid set to ID; for example, /enableRoom?roomid=42&enabled=0 for a routine
     * that is now enabled. isEnabled and the button change only when the reply body contains the
     * success string, and a non-2xx reply just hides the dialog.
     */
    private void EnableDisable()
    {
        AndroidAppUtils.showProgressDialog(mActivity, "", false);
        String BASE_URL;
        if (AppConstants.IS_LOCAL_SERVER_ALIVE)
        {
            BASE_URL = "http://" + PreferenceManager.getInstance(this).getLocalIPAddress();
        } else
        {
            BASE_URL = AppConstants.HOST_NAME;
        }
        OkHttpClient client = new OkHttpClient();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(BASE_URL + "/enableRoom").newBuilder();
        urlBuilder.addQueryParameter("roomid", ID);
        urlBuilder.addQueryParameter("enabled", isEnabled ? "0" : "1");
        String url = urlBuilder.build().toString();
        Request request = new Request.Builder().url(url).header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                AndroidAppUtils.showLog(TAG, "request failed");
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showToast(AutomationRoutineDetails.this, getString(R.string.try_again));
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                AndroidAppUtils.hideProgressDialog();
                String responseBody = response.body().string();
                AndroidAppUtils.showLog(TAG, "response voice commands: " + responseBody);
                if (response.isSuccessful())
                {
                    // The success and error checks are independent, so a body containing both
                    // strings both toggles the button and shows the retry toast.
                    if (responseBody.contains(getString(R.string.success)))
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (isEnabled)
                                {
                                    isEnabled = false;
                                    disable_tv.setText(getString(R.string.enable));
                                    disable_tv.setBackgroundColor(getResources().getColor(R.color.green));
                                } else
                                {
                                    isEnabled = true;
                                    disable_tv.setText(getString(R.string.disable));
                                    disable_tv.setBackgroundColor(getResources().getColor(R.color.red));
                                }
                            }
                        });
                    }
                    if (responseBody.contains(getString(R.string.error)))
                    {
                        AndroidAppUtils.showToast(AutomationRoutineDetails.this, getString(R.string.try_again));
                    }
                }
            }
        });


    }

    /**
     * Posts {"roomid": ID} as JSON to /deleteRoom on the base URL the flag selects; unlike the
     * other calls, the id travels in the body rather than the query.
     */
    private void Delete()
    {
        AndroidAppUtils.showProgressDialog(mActivity, "", false);
        String BASE_URL;
        if (AppConstants.IS_LOCAL_SERVER_ALIVE)
        {
            BASE_URL = "http://" + PreferenceManager.getInstance(this).getLocalIPAddress();
        } else
        {
            BASE_URL = AppConstants.HOST_NAME;
        }
        OkHttpClient client = new OkHttpClient();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(BASE_URL + "/deleteRoom").newBuilder();
        String url = urlBuilder.build().toString();
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject postdata = new JSONObject();
        try
        {
            postdata.put("roomid", ID);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, postdata.toString());
        Request request = new Request.Builder().url(url).header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).post(body).build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                AndroidAppUtils.showLog(TAG, "request failed");
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showToast(AutomationRoutineDetails.this, getString(R.string.try_again));
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                AndroidAppUtils.hideProgressDialog();
                String responseBody = response.body().string();
                AndroidAppUtils.showLog(TAG, "response voice commands: " + responseBody);
                if (response.isSuccessful())
                {
                    // Only a body containing the success string closes the screen; the same
                    // independent error check follows as in EnableDisable.
                    if (responseBody.contains(getString(R.string.success)))
                    {
                        AndroidAppUtils.showToast(AutomationRoutineDetails.this, "Successfully Deleted");
                        finish();
                    }
                    if (responseBody.contains(getString(R.string.error)))
                    {
                        AndroidAppUtils.showToast(AutomationRoutineDetails.this, getString(R.string.try_again));
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.disable_tv:
                EnableDisable();
                break;
            case R.id.delete_tv:
                Delete();
                break;
            case R.id.toolbar_right_icon:
                String newUrl = "http://" + PreferenceManager.getInstance(this).getLocalIPAddress() + "/event?type=" + type + "&id=" + ID;
                AndroidAppUtils.showLog(TAG, newUrl);
                startActivity(new Intent(this, WebViewActivity.class).putExtra("url", newUrl + "&min=1").putExtra("title", getString(R.string.automation)));
                break;
        }
    }
}
