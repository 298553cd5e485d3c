/*
 * Hosts a bottom tab bar that swaps fragments into a container and adjusts the toolbar icons for
 * each tab, and runs a Login with Amazon flow through a slide-up login panel. On create it
 * requests runtime permissions, copies saved host, token and user values into AppConstants
 * globals, builds the views, and probes a local server over HTTP. The probe's outcome decides
 * whether the login panel appears and which auth header key and token are left in AppConstants,
 * and then the current tab is drawn. The static position, mActivity and amazon_login_view fields
 * let the public static showAmazonLoginView work, so it depends on onCreate having run first. A
 * successful authorization stores the access token, hands it to a Cognito credentials provider,
 * then fetches the profile and redraws the current tab.
 */
package com.selronix.smartcontrol.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.iclasses.AmazonLoginListener;
import com.selronix.smartcontrol.iclasses.GlobalVariables;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.utils.AppConstants;
import com.selronix.smartcontrol.utils.PermissionUtil;
import com.selronix.smartcontrol.view.fragments.AutomationFragment;
import com.selronix.smartcontrol.view.fragments.OverViewFragment;
import com.selronix.smartcontrol.view.fragments.SettingsFragment;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LaunchScreen extends AppCompatActivity implements View.OnClickListener, PermissionUtil.PermissionsCallBack {
    private static final String TAG = LaunchScreen.class.getSimpleName();
    /**
     * Index of the selected tab: 0 overview, 1 history, 2 automation, 3 settings, 4 place.
     * showAmazonLoginView reads it to keep the panel hidden on settings, and the profile-fetch
     * success callback reads it to redraw the same tab.
     */
    private static int position;
    private LinearLayout overview_ll, history_ll, automation_ll, settings_ll, place_ll;
    private CustomTextView overview_tv, history_tv, automation_tv, settings_tv, place_tv;
    private ImageView overview_iv, history_iv, automation_iv, settings_iv, place_iv, login_with_amazon;
    /**
     * Static fields, so each onCreate overwrites them with the views of the most recently created
     * instance.
     */
    public static ImageView toolbar_left_icon, toolbar_right_icon, toolbar_right_icon2;
    private static View amazon_login_view;
    private TextView toolbar_title;
    public static Toolbar toolbar;
    /**
     * Last fragment chosen by displayView. Case 4 and the default case leave it unchanged, so the
     * previous tab's fragment is committed again.
     */
    private Fragment fragment = null;

    private RequestContext requestContext;
    /**
     * Static reference to the latest instance, used by the static showAmazonLoginView and for
     * loading both slide animations.
     */
    public static Activity mActivity;
    private PreferenceManager preferenceManager;
    private RelativeLayout login_top_rl;

    /**
     * Slides the login panel up unless the settings tab (position 3) is current. The animation is
     * loaded on the calling thread, but starting it and changing visibility are posted to the UI
     * thread, so network and SDK callbacks can call this.
     */
    public static void showAmazonLoginView() {
        if (position != 3) {
            final Animation bottomUp = AnimationUtils.loadAnimation(mActivity, R.anim.bottom_up);
            mActivity.runOnUiThread(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    amazon_login_view.startAnimation(bottomUp);
                    amazon_login_view.setVisibility(View.VISIBLE);

                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_screen);
        // Asks for permissions before any view exists; the answers arrive later through
        // onRequestPermissionsResult.
        requestPermissions();
        // The same RequestContext gets the authorize listener in initialiseAmazonLoginListeners
        // and is resumed in onResume, so it must exist before either runs.
        requestContext = RequestContext.create(this);
        mActivity = this;
        preferenceManager = PreferenceManager.getInstance(this);
        // Restores the values a previous session stored; checkLocalServerAlive reloads these and
        // adds the local IP and local token.
        AppConstants.HOST_NAME = preferenceManager.getPublicHostname();
        AppConstants.AUTH_TOKEN = preferenceManager.getAuthToken();
        AppConstants.AMAZON_USERNAME = preferenceManager.getUserName();
        AppConstants.AMAZON_EMAIL = preferenceManager.getUserEmail();
        AppConstants.USER_ID = preferenceManager.getUserID();
        // initViews must run before assignClicks because it assigns every view that gets a
        // listener. It also starts the server probe, which needs preferenceManager from the line
        // above.
        initViews();
        assignClicks();
        initialiseAmazonLoginListeners();
        // The push token is fetched asynchronously. On failure the task exception is logged and no
        // token is stored; on success the token is saved to preferences.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        AndroidAppUtils.showLog(TAG, "devtest token !!!!: "+token);
                        preferenceManager.setDevicePushToken(token);

                    }
                });


    }

    /**
     * Registers the single listener that receives the outcome of the
     * AuthorizationManager.authorize call made from the login button in onClick.
     */
    private void initialiseAmazonLoginListeners() {
        AndroidAppUtils.showLog(TAG, "inside initialiseAmazonLoginListeners  ");
        requestContext.registerListener(new AuthorizeListener() {
            /* Authorization was completed successfully.*/
            @Override
            public void onSuccess(AuthorizeResult result) {

                // Only the two log lines are posted to the UI thread; the token handling below
                // runs on whatever thread the SDK uses for the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AndroidAppUtils.showLog(TAG, "client id: " + result.getClientId() + " " + result.getRedirectURI());
                        AndroidAppUtils.showLog(TAG, "devtest2: access token received");
                    }
                });
                // Kept both in the global for current requests and in preferences, so the next
                // onCreate restores it.
                AppConstants.AUTH_TOKEN = result.getAccessToken();
                preferenceManager.setAuthToken(result.getAccessToken());

                String poolID = "YOUR_COGNITO_IDENTITY_POOL_ID";

                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        LaunchScreen.this, poolID, GlobalVariables.COGNITO_REGION
                );
                Map<String, String> logins = new HashMap<String, String>();
                logins.put("www.amazon.com", result.getAccessToken());


                credentialsProvider.setLogins(logins);

                // This flag, together with a non-empty token and public hostname, lets the failure
                // path of the server probe skip showing the login panel.
                preferenceManager.setAmazonLoginStatus(true);
                AndroidAppUtils.showToast(LaunchScreen.this, getString(R.string.login_sucess));
                // Control continues in manageAmazonLoginListner: success hides the panel and
                // redraws the current tab, and failure dismisses the progress dialog and shows the
                // panel again.
                AndroidAppUtils.fetchUserProfile(LaunchScreen.this, manageAmazonLoginListner());

            }

            /* There was an error during the attempt to authorize the
            application */
            @Override
            public void onError(AuthError ae) {
                // Error and cancel both dismiss the dialog shown in onClick and bring the panel
                // back, except while the settings tab is current.
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showToast(LaunchScreen.this, getString(R.string.login_fail));
                showAmazonLoginView();
            }

            /* Authorization was cancelled before it could be completed. */
            @Override
            public void onCancel(AuthCancellation cancellation) {

                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showToast(LaunchScreen.this, getString(R.string.login_cancel));
                showAmazonLoginView();
            }
        });

    }

    /**
     * The five tab layouts switch tabs. login_with_amazon starts authorization, and login_top_rl
     * only hides the panel.
     */
    private void assignClicks() {
        overview_ll.setOnClickListener(this);
        history_ll.setOnClickListener(this);
        automation_ll.setOnClickListener(this);
        settings_ll.setOnClickListener(this);
        place_ll.setOnClickListener(this);
        login_with_amazon.setOnClickListener(this);
        login_top_rl.setOnClickListener(this);
    }

    private void initViews() {

        // The probe starts before the views below are found. Its callbacks reach the views only
        // through work posted to the UI thread, which runs after onCreate returns, so the fields
        // are assigned by then.
        checkLocalServerAlive(0);
        // Both login controls are looked up inside the panel view, not the whole layout.
        amazon_login_view = findViewById(R.id.amazon_login_view);
        login_with_amazon = amazon_login_view.findViewById(R.id.login_with_amazon);
        login_top_rl = amazon_login_view.findViewById(R.id.login_top_rl);

        // Image views
        overview_iv = findViewById(R.id.overview_iv);
        history_iv = findViewById(R.id.history_iv);
        automation_iv = findViewById(R.id.automation_iv);
        settings_iv = findViewById(R.id.settings_iv);
        place_iv = findViewById(R.id.place_iv);


        // Text Views
        overview_tv = findViewById(R.id.overview_tv);
        history_tv = findViewById(R.id.history_tv);
        automation_tv = findViewById(R.id.automation_tv);
        settings_tv = findViewById(R.id.settings_tv);
        place_tv = findViewById(R.id.place_tv);

        // Linear layouts
        overview_ll = findViewById(R.id.overview_ll);
        history_ll = findViewById(R.id.history_ll);
        automation_ll = findViewById(R.id.automation_ll);
        settings_ll = findViewById(R.id.settings_ll);
        place_ll = findViewById(R.id.place_ll);

        // toolbar layout
        toolbar = findViewById(R.id.main_toolbar);
        toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        toolbar_right_icon = toolbar.findViewById(R.id.toolbar_right_icon);
        toolbar_left_icon = toolbar.findViewById(R.id.toolbar_left_icon);
        toolbar_right_icon2 = toolbar.findViewById(R.id.toolbar_right_icon2);


        // The toolbar becomes the action bar with its built-in title turned off; toolbar_title
        // shows the text instead.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);


        // add fragment
        displayView(0);

    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // Each tab case colours its label blue, gives its own icon the blue drawable and resets
        // the others, stores position, then calls displayView. The place case resets every icon,
        // place_iv included, to its plain drawable.
        switch (v.getId()) {

            case R.id.overview_ll:

                setTabTextColor(overview_tv);
                overview_iv.setImageResource(R.drawable.ic_action_home_blue);
                history_iv.setImageResource(R.drawable.ic_action_clock);
                automation_iv.setImageResource(R.drawable.ic_action_automation);
                settings_iv.setImageResource(R.drawable.ic_action_settings);
                place_iv.setImageResource(R.drawable.ic_search);
                toolbar_title.setText(" ");


                // position is set before displayView so that later showAmazonLoginView calls and
                // the login success redraw see the new tab.
                position = 0;
                displayView(position);
                break;

            case R.id.history_ll:

                setTabTextColor(history_tv);
                overview_iv.setImageResource(R.drawable.ic_action_home);
                history_iv.setImageResource(R.drawable.ic_action_clock_blue);
                automation_iv.setImageResource(R.drawable.ic_action_automation);
                settings_iv.setImageResource(R.drawable.ic_action_settings);
                place_iv.setImageResource(R.drawable.ic_search);
                toolbar_title.setText("");

                position = 1;
                displayView(position);
                break;

            case R.id.automation_ll:
                setTabTextColor(automation_tv);
                overview_iv.setImageResource(R.drawable.ic_action_home);
                history_iv.setImageResource(R.drawable.ic_action_clock);
                automation_iv.setImageResource(R.drawable.ic_action_automation_blue);
                settings_iv.setImageResource(R.drawable.ic_action_settings);
                place_iv.setImageResource(R.drawable.ic_search);
                toolbar_title.setText(" ");

                position = 2;
                displayView(position);
                break;

            case R.id.settings_ll:
                setTabTextColor(settings_tv);
                overview_iv.setImageResource(R.drawable.ic_action_home);
                history_iv.setImageResource(R.drawable.ic_action_clock);
                automation_iv.setImageResource(R.drawable.ic_action_automation);
                settings_iv.setImageResource(R.drawable.ic_action_settings_blue);
                place_iv.setImageResource(R.drawable.ic_search);
                toolbar_title.setText(" ");

                position = 3;
                displayView(position);
                break;

            case R.id.place_ll:

                setTabTextColor(place_tv);
                overview_iv.setImageResource(R.drawable.ic_action_home);
                history_iv.setImageResource(R.drawable.ic_action_clock);
                automation_iv.setImageResource(R.drawable.ic_action_automation);
                settings_iv.setImageResource(R.drawable.ic_action_settings);
                place_iv.setImageResource(R.drawable.ic_search);
                toolbar_title.setText(" ");

                position = 4;
                displayView(position);
                break;
            // Shows the progress dialog and hides the panel, then starts authorization for the
            // profile and user-id scopes. The result arrives at the listener from
            // initialiseAmazonLoginListeners.
            case R.id.login_with_amazon:
                AndroidAppUtils.showProgressDialog(LaunchScreen.this, "", true);
                hideAmazonLoginView();
                AuthorizationManager.authorize(
                        new AuthorizeRequest.Builder(requestContext)
                                .addScopes(ProfileScope.profile(), ProfileScope.userId())
                                .build());
                break;
            case R.id.login_top_rl:
                hideAmazonLoginView();
                break;

        }
    }

    /**
     * Compares by reference, so only the passed view turns blue and the other four turn black.
     * Passing settings_tv turns only the settings label blue.
     */
    private void setTabTextColor(CustomTextView selected) {
        for (CustomTextView tab : new CustomTextView[]{overview_tv, history_tv, automation_tv, settings_tv, place_tv}) {
            tab.setTextColor(getResources().getColor(tab == selected ? R.color.blue : R.color.black));
        }
    }

    /**
     * runOnUiThread runs the block at once on the UI thread and posts it otherwise, so this works
     * from the OkHttp callbacks. Each case sets the toolbar visibility and icons and then picks a
     * fragment.
     */
    private void displayView(final int index) {
        runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                switch (index) {
                    case 0:
                        toolbar.setVisibility(View.VISIBLE);

                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

                        toolbar_left_icon.setVisibility(View.GONE);
                        toolbar_right_icon2.setVisibility(View.GONE);

                        toolbar_left_icon.setVisibility(View.GONE);


                        toolbar_right_icon.setVisibility(View.GONE);
                        // The overview icon is set even though the view is hidden; it only shows
                        // if a later case makes it visible without setting another image.
                        toolbar_right_icon.setImageResource(R.drawable.ic_blueprint_new2);
                        fragment = new OverViewFragment();
                        break;

                    // The history case does not touch toolbar_left_icon, so its visibility stays
                    // as the previous case left it.
                    case 1:
                        toolbar.setVisibility(View.VISIBLE);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        toolbar_right_icon.setVisibility(View.VISIBLE);
                        toolbar_right_icon2.setVisibility(View.VISIBLE);

                        toolbar_right_icon.setImageResource(R.drawable.filter);
                        toolbar_right_icon2.setImageResource(R.drawable.calendar);
                        fragment = new HistoryFragment();

                        break;
                    case 2:
                        toolbar.setVisibility(View.VISIBLE);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        toolbar_left_icon.setVisibility(View.GONE);
                        toolbar_right_icon.setVisibility(View.VISIBLE);
                        toolbar_right_icon.setImageResource(R.drawable.plus);
                        toolbar_right_icon2.setVisibility(View.GONE);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

                        fragment = new AutomationFragment();


                        break;
                    case 3:
                        toolbar.setVisibility(View.VISIBLE);
                        toolbar_right_icon2.setVisibility(View.GONE);
                        toolbar_left_icon.setVisibility(View.GONE);
                        toolbar_right_icon.setVisibility(View.GONE);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        fragment = new SettingsFragment();
                        break;

                    case 4:

                        toolbar.setVisibility(View.VISIBLE);

                        toolbar_right_icon2.setVisibility(View.GONE);
                        toolbar_left_icon.setVisibility(View.GONE);
                        toolbar_right_icon.setVisibility(View.GONE);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        // The place tab opens MulticastBroadcast as a separate activity instead of
                        // choosing a fragment.
                        startActivity(new Intent(mActivity, MulticastBroadcast.class));


                        break;


                    default:
                        break;
                }
                // fragment is null only until the first case 0 to 3 runs. commitAllowingStateLoss
                // lets a commit arriving from a network callback after the state was saved go
                // through without throwing, though that change may be lost if the activity is
                // restored.
                if (fragment != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_rl, fragment);
                    ft.commitAllowingStateLoss();
                }
            }
        });
    }

    @SuppressLint("NewApi")
    private void hideAmazonLoginView() {
        // Loads the animation through mActivity, which is the latest instance and not necessarily
        // this one.
        final Animation bottomDown = AnimationUtils.loadAnimation(mActivity, R.anim.bottom_down);
        runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                amazon_login_view.startAnimation(bottomDown);
                amazon_login_view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Used as the callback for fetchUserProfile after a successful authorization.
     */
    private AmazonLoginListener manageAmazonLoginListner() {
        return new AmazonLoginListener() {
            @SuppressLint("NewApi")
            @Override
            public void onSuccess() {
                hideAmazonLoginView();
                displayView(position);
            }

            @Override
            public void onFailure() {
                AndroidAppUtils.hideProgressDialog();
                showAmazonLoginView();
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:

                // Home is consumed whether or not the current fragment is a HistoryFragment; only
                // in that case is the bottom menu shown.
                if (fragment instanceof HistoryFragment) {
                    HistoryFragment.showBottomMenu();
                }

                return true;

        }
        return super.onOptionsItemSelected(item);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the resume to the SDK's request context, which lets it deliver a pending
        // authorization result to the registered listener.
        if (requestContext != null) {
            requestContext.onResume();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The parameter shadows the static position field and only says which tab to draw once the
     * probe ends. A GET to /getserveralive on the saved local IP decides local versus remote mode.
     * Failure clears IS_LOCAL_SERVER_ALIVE and may show the login panel; a matching response marks
     * the server alive and reconciles cookies.
     */
    private void checkLocalServerAlive(final int position) {
        AppConstants.HOST_NAME = preferenceManager.getPublicHostname();
        AppConstants.AUTH_TOKEN = preferenceManager.getAuthToken();
        AppConstants.AUTH_TOKEN_LOCAL = preferenceManager.getLocalAuthToken();
        AppConstants.AMAZON_EMAIL = preferenceManager.getUserEmail();
        AppConstants.AMAZON_USERNAME = preferenceManager.getUserName();
        AppConstants.LOCAL_IP = PreferenceManager.getInstance(this).getLocalIPAddress();
        // Resets the header key on every probe; only the success path with an AuthToken cookie
        // switches it to Cookie.
        AppConstants.KEY_AUTH_KEY = "hag-auth";

        // Both callbacks dismiss this dialog before doing anything else.
        AndroidAppUtils.showProgressDialog(LaunchScreen.this, "", false);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("http://" + PreferenceManager.getInstance(LaunchScreen.this).getLocalIPAddress() + "/getserveralive")
                .build();
        AndroidAppUtils.showLog(TAG, request.url() + ": url");
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {


                AndroidAppUtils.showLog(TAG, "local server failed");
                AppConstants.IS_LOCAL_SERVER_ALIVE = false;
                AppConstants.KEY_AUTH_KEY = "hag-auth";
                AndroidAppUtils.hideProgressDialog();
                // The tab is drawn even though the local server is unreachable.
                displayView(position);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The panel stays hidden only when a login was recorded and both the
                        // stored auth token and the public hostname are non-empty; any other case
                        // asks the user to log in.
                        if (preferenceManager.getAmazonLoginStatus() && !preferenceManager.getAuthToken().isEmpty() && !preferenceManager.getPublicHostname().isEmpty()) {
                            AndroidAppUtils.showLog(TAG, "remote hostname already there");
                        } else {
                            showAmazonLoginView();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {

                AndroidAppUtils.hideProgressDialog();
                // The body is read once, and the server counts as alive only if the text contains
                // the success string and the status is 2xx. Otherwise IS_LOCAL_SERVER_ALIVE keeps
                // its earlier value, the panel is left as it is, and the tab is still drawn below.
                if (response.body().string().contains(getString(R.string.success)) && response.isSuccessful()) {
                    AppConstants.IS_LOCAL_SERVER_ALIVE = true;
                    hideAmazonLoginView();
                    // Reads any cookie the WebView cookie store holds for the local server.
                    String cookie = CookieManager.getInstance().getCookie("http://" + AppConstants.LOCAL_IP);
                    // When a stored cookie differs from the saved local token and a saved token
                    // exists, the saved token is written for the login URL and the cookie is read
                    // again. For a stored A and a saved B, B is written and the re-read value
                    // reflects both.
                    if (cookie != null && !cookie.isEmpty() && !cookie.equals(AppConstants.AUTH_TOKEN_LOCAL)) {
                        final String url = "http://" + AppConstants.LOCAL_IP + "/login?min=1";
                        String saved_cookie = AppConstants.AUTH_TOKEN_LOCAL;
                        if (saved_cookie != null && !saved_cookie.isEmpty()) {
                            CookieManager.getInstance().setCookie(url, saved_cookie);
                            cookie = CookieManager.getInstance().getCookie("http://" + AppConstants.LOCAL_IP);
                        }
                    }
                    // Only a cookie mentioning AuthToken is used. A value such as AuthToken:abc
                    // becomes AuthToken=abc, the whole string becomes AUTH_TOKEN, and the header
                    // key changes to Cookie.
                    if (cookie != null && !cookie.isEmpty() && cookie.contains("AuthToken")) {
                        AndroidAppUtils.showLog(TAG, "cookies: present");
                        cookie = cookie.replace("AuthToken:", "AuthToken=");
                        AppConstants.AUTH_TOKEN = cookie;
                        AppConstants.KEY_AUTH_KEY = "Cookie";
                    }

                    AndroidAppUtils.showLog(TAG, "local server working");
                }
                // Runs whether or not the response matched, so the requested tab is always drawn.
                displayView(position);

            }
        });
    }

    /**
     * Switches the home indicator between the home and exit drawables according to the last probe
     * result.
     */
    public void setToolBarForConnection() {
        if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_home);
        } else {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_exit);


        }
    }

    /**
     * Permissions are requested only on API 23 and above. The log line runs only when
     * checkAndRequestPermissions returns true.
     */
    public void requestPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            final String[] permissions = {Manifest.permission.POST_NOTIFICATIONS,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_MEDIA_AUDIO,Manifest.permission.READ_MEDIA_VIDEO,Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.RECORD_AUDIO};
            if (PermissionUtil.checkAndRequestPermissions(this, permissions)) {
                Log.i(TAG, "Permissions are granted. Good to go!");

            }
        }


    }

    /**
     * Forwards the results to PermissionUtil, passing this activity as the callback that receives
     * permissionsGranted or permissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults, this);
    }

    @Override
    public void permissionsGranted() {
        AndroidAppUtils.showToast(this,"Permissions granted!");
    }

    @Override
    public void permissionsDenied() {
        AndroidAppUtils.showToast(this,"Permissions not granted!");
    }
}
