/*
 * Shows one automation, chosen by the "auto_id" intent extra: whether it is enabled, either its
 * routine schedule or its trigger list, and the devices it switches. It also offers buttons to
 * enable or disable it, delete it, or open an edit page in a WebView. Each resume or
 * pull-to-refresh first probes the local server, and stores the result in the global
 * AppConstants.IS_LOCAL_SERVER_ALIVE flag. That flag decides whether later requests go to the
 * stored local IP or to AppConstants.HOST_NAME. If the local probe fails, checkForRemoteConnection
 * checks the stored auth token and public hostname, and may refresh credentials, before
 * getAutomationsDetails fetches data and parseResponse fills the two list adapters. Every request
 * is enqueued on one shared OkHttpClient, so callbacks run off the main thread and post view
 * changes through runOnUiThread.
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
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.adapter.AutomationDetailsAdapter;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.customviews.CustomTextViewBold;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own pull-to-refresh listener and its own click handler for the disable,
 * delete and toolbar edit views.
 */
public class AutomationDetails extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

   private static final String TAG = AutomationDetails.class.getSimpleName();
   private Toolbar toolbar;
   private CustomTextView toolbar_title;
   private ImageView toolbar_rightIcon;
   private Activity mActivity;
   private SwipeRefreshLayout refresh_layout;
   private KProgressHUD kProgressHUD;
   /**
    * Counts consecutive failed remote fetches in getAutomationsDetails. While the new count is
    * below 5, credentials are refreshed and the fetch retried. On the fifth failure the count
    * becomes 5, is reset to 0 and a "try again" toast is shown instead.
    */
   private int retryCount = 0;
   private OkHttpClient okHttpClient;
   private NonScrollListView devices_lv, triggers_lv;
   /**
    * These list instances are handed to the adapters in onCreate. parseResponse clears and refills
    * the same objects and then notifies the adapters, so the fields must not be reassigned.
    */
   private ArrayList<AutomationDetailsModel> triggerList, devicesList;
   private AutomationDetailsAdapter triggerDetailsAdapter, devicesDetailsAdapter;
   private CustomTextView disable_tv, delete_tv, trigger_tv, routine_repeat_tv, routine_time_tv, routine_tv;
   private CustomTextViewBold routine_day_tv;
   /**
    * ID comes from the intent and goes into every request. type stays empty until a response sets
    * it, so the trigger (non-routine) layout is used until then, and the edit URL carries an empty
    * type if it is opened early.
    */
   private String ID = "", type = "";
   /**
    * Mirrors the server's enabled state. EnableDisable sends the opposite value and flips this
    * flag only after the server reports success.
    */
   private boolean isEnabled = true;
   private LinearLayout routine_details_ll;


   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_automation_detials);
      mActivity = AutomationDetails.this;
      toolbar = findViewById(R.id.toolbar);
      toolbar_title = toolbar.findViewById(R.id.toolbar_title);
      toolbar_rightIcon = toolbar.findViewById(R.id.toolbar_right_icon);
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      toolbar_title.setText(R.string.automation);
      toolbar_rightIcon.setVisibility(View.VISIBLE);
      toolbar_rightIcon.setImageResource(R.drawable.edit);
      refresh_layout = findViewById(R.id.refresh_layout);
      refresh_layout.setOnRefreshListener(this);
      devices_lv = findViewById(R.id.devices_lv);
      triggers_lv = findViewById(R.id.triggers_lv);
      disable_tv = findViewById(R.id.disable_tv);
      delete_tv = findViewById(R.id.delete_tv);
      trigger_tv = findViewById(R.id.trigger_tv);
      routine_repeat_tv = findViewById(R.id.routine_repeat_tv);
      routine_time_tv = findViewById(R.id.routine_time_tv);
      routine_tv = findViewById(R.id.routine_tv);
      routine_day_tv = findViewById(R.id.routine_day_tv);
      routine_details_ll = findViewById(R.id.routine_details_ll);
      // Without extras, ID stays empty and the title keeps the generic automation string set
      // above.
      if (getIntent().getExtras() != null) {
         ID = getIntent().getExtras().getString("auto_id");
         String auto_name = getIntent().getExtras().getString("auto_name");
         toolbar_title.setText(auto_name);
      }
      // The constants are in seconds and are multiplied by 1000L into milliseconds. With
      // connection retry turned off, a connection failure goes straight to onFailure, where the
      // local-to-remote fallback starts.
      okHttpClient = new OkHttpClient();
      okHttpClient.setConnectTimeout(AppConstants.CONNECTION_TIMEOUT * 1000L, TimeUnit.MILLISECONDS);
      okHttpClient.setReadTimeout(AppConstants.READ_TIMEOUT * 1000L, TimeUnit.MILLISECONDS);
      okHttpClient.setWriteTimeout(AppConstants.READ_TIMEOUT * 1000L, TimeUnit.MILLISECONDS);
      okHttpClient.setRetryOnConnectionFailure(false);
      triggerList = new ArrayList<>();
      devicesList = new ArrayList<>();
      // Both sections use the same adapter class, each wrapping its own list, so updating one list
      // never touches the other section.
      triggerDetailsAdapter = new AutomationDetailsAdapter(AutomationDetails.this, triggerList);
      devicesDetailsAdapter = new AutomationDetailsAdapter(AutomationDetails.this, devicesList);
      triggers_lv.setAdapter(triggerDetailsAdapter);
      devices_lv.setAdapter(devicesDetailsAdapter);
      assignClicks();
   }

   private void assignClicks() {
      disable_tv.setOnClickListener(this);
      delete_tv.setOnClickListener(this);
      toolbar_rightIcon.setOnClickListener(this);
   }

   /**
    * A pull-to-refresh reruns the whole chain, including the local probe, so a server that was
    * unreachable before can be picked up again.
    */
   @Override public void onRefresh() {
      checkLocalServerAlive();
   }

   /**
    * onResume also runs right after onCreate, so this is the first load. It runs again on return
    * from the WebView editor, so edits made there are shown.
    */
   @Override protected void onResume() {
      super.onResume();
      checkLocalServerAlive();
   }

   /**
    * Sends GET /getserveralive to the local IP. A 2xx body containing the success string marks the
    * local server alive, shows the edit icon and fetches details. Any other outcome marks it dead,
    * hides the edit icon and falls back to checkForRemoteConnection.
    */
   private void checkLocalServerAlive() {
      AndroidAppUtils.showProgressDialog(mActivity, "", false);
      String url = "http://" + PreferenceManager.getInstance(AutomationDetails.this).getLocalIPAddress() + "/getserveralive";
      Request request = new Request.Builder().url(url).build();
      AndroidAppUtils.showLog(TAG, request.url() + ": url");
      okHttpClient.newCall(request).enqueue(new Callback() {
         // OkHttp calls this on a background thread, so the icon change is posted to the UI
         // thread, while the remote check continues here.
         @Override public void onFailure(Request request, IOException e) {
            AndroidAppUtils.showLog(TAG, "local server failed");
            AppConstants.IS_LOCAL_SERVER_ALIVE = false;
            runOnUiThread(new Runnable() {
               @Override public void run() {
                  toolbar_rightIcon.setVisibility(View.INVISIBLE);
                  AndroidAppUtils.hideProgressDialog();
               }
            });
            checkForRemoteConnection();
         }

         @Override public void onResponse(Response response) throws IOException {
            AndroidAppUtils.hideProgressDialog();
            if (response.isSuccessful()) {
               // string() consumes the body, so it is read only once and then matched as text
               // against the success string.
               String response_string = response.body().string();
               if (response_string.contains(getString(R.string.success))) {
                  AppConstants.IS_LOCAL_SERVER_ALIVE = true;
                  AndroidAppUtils.showLog(TAG, "local server working");
                  getAutomationsDetails();
                  runOnUiThread(new Runnable() {
                     @Override public void run() {
                        toolbar_rightIcon.setVisibility(View.VISIBLE);
                     }
                  });
               } else {
                  AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                  runOnUiThread(new Runnable() {
                     @Override public void run() {
                        toolbar_rightIcon.setVisibility(View.INVISIBLE);
                     }
                  });
                  checkForRemoteConnection();
               }
            } else {
               // On a non-2xx status the body is never read, so it is closed here.
               response.body().close();
               AppConstants.IS_LOCAL_SERVER_ALIVE = false;
               runOnUiThread(new Runnable() {
                  @Override public void run() {
                     toolbar_rightIcon.setVisibility(View.INVISIBLE);
                  }
               });
               checkForRemoteConnection();
            }
         }
      });
   }

   /**
    * Decides how to reach the remote server. With no stored auth token, the refresh spinner is
    * stopped and the login view is requested. With a token but no public hostname, credentials are
    * refreshed first. Otherwise details are fetched directly; IS_LOCAL_SERVER_ALIVE is already
    * false on every path that calls this, so the fetch goes to HOST_NAME.
    */
   private void checkForRemoteConnection() {
      if (PreferenceManager.getInstance(AutomationDetails.this).getAuthToken().isEmpty()) {
         runOnUiThread(new Runnable() {
            @Override public void run() {
               refresh_layout.setRefreshing(false);
            }
         });
         AndroidAppUtils.showLog(TAG, "auth token is empty");
         LaunchScreen.showAmazonLoginView();
      } else if (PreferenceManager.getInstance(AutomationDetails.this).getPublicHostname().isEmpty()) {
         AndroidAppUtils.showLog(TAG, "public hostname is empty");
         refreshRemoteConnectionParams();
      } else {
         getAutomationsDetails();
      }
   }

   /**
    * Shows a progress dialog and asks AndroidAppUtils.refreshToken for new credentials. On success
    * it fetches details again. On failure it only stops the spinner, hides the dialog and logs,
    * without retrying.
    */
   private void refreshRemoteConnectionParams() {
      AndroidAppUtils.showProgressDialog(mActivity, "", false);
      AndroidAppUtils.refreshToken(AutomationDetails.this, new AmazonLoginListener() {
         @Override public void onSuccess() {
            AndroidAppUtils.hideProgressDialog();
            getAutomationsDetails();
         }

         @Override public void onFailure() {
            runOnUiThread(new Runnable() {
               @Override public void run() {
                  refresh_layout.setRefreshing(false);
               }
            });
            AndroidAppUtils.hideProgressDialog();
            AndroidAppUtils.showLog(TAG, getString(R.string.try_again));
         }
      });
   }

   /**
    * Fetches /getroomautomation?id=ID from the local or remote host, chosen by the alive flag. On
    * a clean response it parses on the UI thread. A failure seen through the local host switches
    * to remote once, and a failure seen through the remote host retries via credential refresh
    * until retryCount reaches 5.
    */
   public void getAutomationsDetails() {
      try {
         AndroidAppUtils.showProgressDialog(mActivity, "", true);
         HttpUrl.Builder urlBuilder = null;
         if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
            urlBuilder = HttpUrl.parse("http://" + PreferenceManager.getInstance(AutomationDetails.this).getLocalIPAddress() + "/getroomautomation").newBuilder();
         } else {
            urlBuilder = HttpUrl.parse(AppConstants.HOST_NAME + "/getroomautomation").newBuilder();
         }
         if (urlBuilder == null) {
            return;
         }
         // The id is sent as a query parameter, for example ...?id=12 when ID is "12".
         urlBuilder.addQueryParameter("id", "" + ID);
         String url = urlBuilder.build().toString();
         // The auth header takes its value from the static AppConstants.AUTH_TOKEN, so a
         // credential refresh can only affect this request by updating that constant.
         Request request = new Request.Builder().url(url).header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).build();
         AndroidAppUtils.showLog(TAG, request.url() + ": url");
         okHttpClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Request request, IOException e) {
               runOnUiThread(new Runnable() {
                  @Override public void run() {
                     refresh_layout.setRefreshing(false);
                  }
               });
               AndroidAppUtils.showLog(TAG, "request failed");
               AndroidAppUtils.showToast(AutomationDetails.this, getString(R.string.try_again));
               AndroidAppUtils.hideProgressDialog();
            }

            @Override public void onResponse(Response response) throws IOException {
               AndroidAppUtils.hideProgressDialog();
               runOnUiThread(new Runnable() {
                  @Override public void run() {
                     refresh_layout.setRefreshing(false);
                  }
               });
               // The body is read before the status is checked, so it is also logged for error
               // statuses.
               String response_string = response.body().string();
               AndroidAppUtils.showLog(TAG, "response: " + response_string);
               if (response.isSuccessful()) {
                  // A 2xx body that contains the error string counts as a failure, with the same
                  // local/remote handling as a non-2xx status.
                  if (response_string.contains(getString(R.string.error))) {
                     // Clearing the flag before checkForRemoteConnection makes the next fetch use
                     // HOST_NAME. Without it, the same local URL would be called again.
                     if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
                        AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                        checkForRemoteConnection();
                     } else {
                        retryCount++;
                        if (retryCount < 5) {
                           refreshRemoteConnectionParams();
                        } else {
                           retryCount = 0;
                           AndroidAppUtils.showToast(AutomationDetails.this, getString(R.string.try_again));
                        }
                     }
                  } else {
                     // parseResponse sets view visibility and text directly, so it must run on the
                     // main thread.
                     runOnUiThread(new Runnable() {
                        @Override public void run() {
                           parseResponse(response_string);
                        }
                     });

                  }
               } else {
                  if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
                     AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                     checkForRemoteConnection();
                  } else {
                     retryCount++;
                     if (retryCount < 5) {
                        refreshRemoteConnectionParams();
                     } else {
                        retryCount = 0;
                        AndroidAppUtils.showToast(AutomationDetails.this, getString(R.string.try_again));
                     }
                  }
               }
            }
         });
      } catch (Exception e) {
         AndroidAppUtils.showLog(TAG, "tester");
         e.printStackTrace();
         AndroidAppUtils.showToast(AutomationDetails.this, getString(R.string.try_again));
      } finally {
         // Whatever the request does, the progress dialog is hidden on the main looper 2000 ms
         // after the request is queued, even if the response has not arrived yet.
         new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
               AndroidAppUtils.hideProgressDialog();
            }
         }, 2000);
      }
   }

   /**
    * Reads an object that may hold "enabled", "type", "triggers" and "devices". A routine's
    * "triggers" holds one "routine" object with period, repeat, date and day-of-week fields.
    * Otherwise "triggers" maps keys to objects with name, type and typename. "devices" maps keys
    * to entries whose "on" object lists devices.
    */
   private void parseResponse(String response_string) {

      try {
         JSONObject rootObject = new JSONObject(response_string);
         // getString also returns a JSON boolean as text. Only "false", in any case, counts as
         // disabled, and any other value shows the automation as enabled.
         if (rootObject.has("enabled")) {
            String enabled = rootObject.getString("enabled");
            runOnUiThread(new Runnable() {
               @Override public void run() {
                  if (enabled.equalsIgnoreCase("false")) {
                     isEnabled = false;
                     disable_tv.setText(getString(R.string.enable));
                     disable_tv.setBackgroundColor(getResources().getColor(R.color.green));
                  } else {
                     isEnabled = true;
                     disable_tv.setText(getString(R.string.disable));
                     disable_tv.setBackgroundColor(getResources().getColor(R.color.red));
                  }
               }
            });
         }

         if (rootObject.has("type")) {
            type = rootObject.getString("type");
         }

         // The routine case hides the trigger heading and list and shows the routine block. Any
         // other type, including an empty one, does the reverse.
         if (type.equalsIgnoreCase(getString(R.string.routine))) {
            trigger_tv.setVisibility(View.GONE);
            triggers_lv.setVisibility(View.GONE);
            routine_details_ll.setVisibility(View.VISIBLE);
            routine_tv.setVisibility(View.VISIBLE);
         } else {
            trigger_tv.setVisibility(View.VISIBLE);
            triggers_lv.setVisibility(View.VISIBLE);
            routine_details_ll.setVisibility(View.GONE);
            routine_tv.setVisibility(View.GONE);
         }

         if (rootObject.has("triggers")) {
            if (type.equalsIgnoreCase(getString(R.string.routine))) {
               JSONObject triggersArray = rootObject.getJSONObject("triggers");
               if (triggersArray.has("routine")) {
                  JSONObject routineObject = triggersArray.getJSONObject("routine");
                  if (routineObject.has("period_str")) {
                     String periodString = routineObject.getString("period_str");
                     routine_time_tv.setText(periodString);
                  }
                  if (routineObject.has("repeat_str")) {
                     String repeatString = routineObject.getString("repeat_str");
                     routine_repeat_tv.setText(repeatString);
                     // date_str is used only when repeat_str is present but empty, for a one-off
                     // routine. A non-empty repeat text always wins.
                     if (routineObject.has("date_str")) {
                        String dateString = routineObject.getString("date_str");
                        if (repeatString.isEmpty()) {
                           routine_repeat_tv.setText(dateString);
                        }
                     }

                  }
                  if (routineObject.has("dayofweek")) {
                     // getBoolean throws if any of the seven keys is missing. The catch at the end
                     // then drops the rest of parsing, including the devices section.
                     JSONObject dayofweekObject = routineObject.getJSONObject("dayofweek");
                     boolean sunB = dayofweekObject.getBoolean("sun");
                     boolean monB = dayofweekObject.getBoolean("mon");
                     boolean tueB = dayofweekObject.getBoolean("tue");
                     boolean wedB = dayofweekObject.getBoolean("wed");
                     boolean thurB = dayofweekObject.getBoolean("thu");
                     boolean friB = dayofweekObject.getBoolean("fri");
                     boolean satB = dayofweekObject.getBoolean("sat");

                     ArrayList<String> days = new ArrayList<>();
                     StringBuilder daysS = new StringBuilder();
                     if (sunB) {
                        days.add("Sun");
                     }
                     if (monB) {
                        days.add("Mon");
                     }
                     if (tueB) {
                        days.add("Tue");
                     }
                     if (wedB) {
                        days.add("Wed");
                     }
                     if (thurB) {
                        days.add("Thu");
                     }
                     if (friB) {
                        days.add("Fri");
                     }
                     if (satB) {
                        days.add("Sat");
                     }

                     // Joins the days as English text, in Sunday-first order. For example, Mon,
                     // Wed and Fri gives "Mon, " then "Wed " then "and Fri", so "Every Mon, Wed
                     // and Fri". Sun and Sat gives "Sun and Sat", and a single day gives just its
                     // name.
                     for (int i = 0; i < days.size(); i++) {
                        if (i == days.size() - 1 && days.size() > 1) {
                           daysS.append("and " + days.get(i));
                        } else if (days.size() == 1) {
                           daysS.append(days.get(i));
                        } else {
                           if (i == days.size() - 2) {
                              daysS.append(days.get(i) + " ");
                           } else {
                              daysS.append(days.get(i) + ", ");
                           }
                        }
                     }
                     // When no day flag is set, the day line is hidden, not shown as a bare "Every
                     // ".
                     if (daysS.toString().isEmpty()) {
                        routine_day_tv.setVisibility(View.GONE);
                     } else {
                        routine_day_tv.setText("Every " + daysS.toString());
                     }

                  }
               }
            } else {
               // The key names are ignored, and only each value's name, type and typename fields
               // are copied. The list is cleared first so that a refresh replaces entries and does
               // not add to them.
               JSONObject triggersArray = rootObject.getJSONObject("triggers");
               Iterator<String> keys = triggersArray.keys();
               triggerList.clear();
               while (keys.hasNext()) {
                  AutomationDetailsModel model = new AutomationDetailsModel();
                  String keysString = keys.next();
                  JSONObject deviceInfo = triggersArray.getJSONObject(keysString);
                  if (deviceInfo.has("name")) {
                     String name = deviceInfo.getString("name");
                     model.setName(name);
                  }
                  if (deviceInfo.has("type")) {
                     // This local type shadows the field, so a trigger's type never changes the
                     // automation type used for layout and the edit URL.
                     String type = deviceInfo.getString("type");
                     model.setType(type);
                  }
                  if (deviceInfo.has("typename")) {
                     String typename = deviceInfo.getString("typename");
                     model.setTypename(typename);
                  }
                  triggerList.add(model);
               }
               runOnUiThread(new Runnable() {
                  @Override public void run() {
                     triggerDetailsAdapter.notifyDataSetChanged();
                  }
               });
            }
         }

         // Each device entry with an "on" object adds one model per device inside it. Entries
         // without "on" add nothing. The entry's starttime and endtime are copied onto every model
         // made from it.
         if (rootObject.has("devices")) {
            JSONObject devArray = rootObject.getJSONObject("devices");
            Iterator<String> keys = devArray.keys();
            devicesList.clear();
            while (keys.hasNext()) {
               String keysString = keys.next();
               JSONObject deviceInfo = devArray.getJSONObject(keysString);
               if (deviceInfo.has("on")) {
                  JSONObject onArray = deviceInfo.getJSONObject("on");
                  Iterator<String> onKey = onArray.keys();
                  while (onKey.hasNext()) {
                     String keyString = onKey.next();
                     JSONObject deviceObject = onArray.getJSONObject(keyString);
                     AutomationDetailsModel model = new AutomationDetailsModel();
                     if (deviceObject.has("name")) {
                        String name = deviceObject.getString("name");
                        model.setName(name);
                     }
                     if (deviceObject.has("type")) {
                        String type = deviceObject.getString("type");
                        model.setType(type);
                     }
                     if (deviceObject.has("typename")) {
                        String typename = deviceObject.getString("typename");
                        model.setTypename(typename);
                     }
                     // Tags each model as belonging to the devices section. The trigger models
                     // made above never get this tag.
                     model.setAutomationType(getString(R.string.devices));
                     if (deviceInfo.has("starttime")) {
                        String startTime = deviceInfo.getString("starttime");
                        model.setStartTime(startTime);
                     }
                     if (deviceInfo.has("endtime")) {
                        String endTime = deviceInfo.getString("endtime");
                        model.setEndTime(endTime);
                     }
                     devicesList.add(model);
                  }
               }
            }
            runOnUiThread(new Runnable() {
               @Override public void run() {
                  AndroidAppUtils.showLog(TAG, devicesList.size() + " devicelist size");
                  devicesDetailsAdapter.notifyDataSetChanged();
               }
            });
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The toolbar's up arrow, enabled in onCreate, simply closes this screen.
      if (item.getItemId() == android.R.id.home) {
         finish();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Sends GET /enableRoom with roomid and the wanted state, which is the opposite of the current
    * one. While enabled it sends enabled=0, and while disabled it sends enabled=1.
    */
   private void EnableDisable() {
      AndroidAppUtils.showProgressDialog(mActivity, "", false);
      HttpUrl.Builder urlBuilder = null;
      if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
         urlBuilder = HttpUrl.parse("http://" + PreferenceManager.getInstance(AutomationDetails.this).getLocalIPAddress() + "/enableRoom").newBuilder();
      } else {
         urlBuilder = HttpUrl.parse(AppConstants.HOST_NAME + "/enableRoom").newBuilder();
      }
      urlBuilder.addQueryParameter("roomid", ID);
      urlBuilder.addQueryParameter("enabled", isEnabled ? "0" : "1");
      String url = urlBuilder.build().toString();
      Request request = new Request.Builder().url(url).header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).build();
      AndroidAppUtils.showLog(TAG, request.url() + ": url");

      okHttpClient.newCall(request).enqueue(new Callback() {
         @Override public void onFailure(Request request, IOException e) {
            AndroidAppUtils.showLog(TAG, "request failed");
            AndroidAppUtils.hideProgressDialog();
            AndroidAppUtils.showToast(AutomationDetails.this, getString(R.string.try_again));
         }

         @Override public void onResponse(Response response) throws IOException {
            // The body is read on the callback thread before posting, because the posted runnable
            // uses the finished string.
            String response_string = response.body().string();
            runOnUiThread(new Runnable() {
               @Override public void run() {
                  AndroidAppUtils.hideProgressDialog();
                  AndroidAppUtils.showLog(TAG, "response voice commands: " + response_string);
                  if (response.isSuccessful()) {
                     // On success the button label and color are flipped locally without
                     // reloading, so they stay in step with isEnabled only if the server applied
                     // the change.
                     if (response_string.contains(getString(R.string.success))) {
                        if (isEnabled) {
                           isEnabled = false;
                           disable_tv.setText(getString(R.string.enable));
                           disable_tv.setBackgroundColor(getResources().getColor(R.color.green));
                        } else {
                           isEnabled = true;
                           disable_tv.setText(getString(R.string.disable));
                           disable_tv.setBackgroundColor(getResources().getColor(R.color.red));
                        }
                     }
                     if (response_string.contains(getString(R.string.error))) {
                        AndroidAppUtils.showToast(AutomationDetails.this, getString(R.string.try_again));
                     }

                  }

               }
            });


         }
      });
   }

   /**
    * Sends POST /deleteRoom with a JSON body such as {"roomid":"12"}, to the local or remote host
    * as the alive flag says. On success it shows a toast and closes the screen.
    */
   private void Delete() {
      AndroidAppUtils.showProgressDialog(mActivity, "", false);
      HttpUrl.Builder urlBuilder = null;
      if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
         urlBuilder = HttpUrl.parse("http://" + PreferenceManager.getInstance(AutomationDetails.this).getLocalIPAddress() + "/deleteRoom").newBuilder();
      } else {
         urlBuilder = HttpUrl.parse(AppConstants.HOST_NAME + "/deleteRoom").newBuilder();
      }
      String url = urlBuilder.build().toString();
      // The body is sent as UTF-8 JSON. If the put fails, the exception is only printed and an
      // empty object is sent.
      MediaType JSON = MediaType.parse("application/json; charset=utf-8");
      JSONObject object = new JSONObject();
      try {
         object.put("roomid", ID);

      } catch (JSONException e) {
         e.printStackTrace();
      }
      RequestBody requestBody = RequestBody.create(JSON, object.toString());
      Request request = new Request.Builder().url(url).header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN).post(requestBody).build();
      AndroidAppUtils.showLog(TAG, request.url() + ": url");

      okHttpClient.newCall(request).enqueue(new Callback() {
         @Override public void onFailure(Request request, IOException e) {
            AndroidAppUtils.showLog(TAG, "request failed");
            AndroidAppUtils.hideProgressDialog();
            AndroidAppUtils.showToast(AutomationDetails.this, getString(R.string.try_again));
         }

         @Override public void onResponse(Response response) throws IOException {
            AndroidAppUtils.hideProgressDialog();
            String response_string = response.body().string();
            AndroidAppUtils.showLog(TAG, "response voice commands: " + response_string);
            if (response.isSuccessful()) {
               if (response_string.contains(getString(R.string.success))) {
                  AndroidAppUtils.showToast(AutomationDetails.this, "Successfully Deleted");
                  finish();
               }
               if (response_string.contains(getString(R.string.error))) {
                  AndroidAppUtils.showToast(AutomationDetails.this, getString(R.string.try_again));
               }

            }

         }
      });
   }

   /**
    * Dispatches the three views wired in assignClicks by their view id.
    */
   @Override public void onClick(View v) {
      switch (v.getId()) {
         case R.id.disable_tv:
            EnableDisable();
            break;
         case R.id.delete_tv:
            Delete();
            break;
         case R.id.toolbar_right_icon:
            // The edit page is always loaded from the local IP, whatever the alive flag says.
            // checkLocalServerAlive hides this icon whenever the local probe fails. The type is
            // lowercased, and "&min=1" is appended before the page is handed to WebViewActivity.
            String url = "http://" + PreferenceManager.getInstance(AutomationDetails.this).getLocalIPAddress() + "/event?type=" + type.toLowerCase() + "&id=" + ID;
            AndroidAppUtils.showLog(TAG, url);
            startActivity(new Intent(AutomationDetails.this, WebViewActivity.class).putExtra("url", url + "&min=1").putExtra("title", getString(R.string.automation)));
            break;
      }
   }
}
