/*
 * Shows a live camera feed pushed over server-sent events and lets the user pan the camera with
 * on-screen direction buttons. onCreate reads the camera extras and opens the event stream. Each
 * stream message is a base64 JPEG that is decoded and drawn into both the portrait and the
 * landscape image view, and orientation changes decide which of the two is visible. Direction taps
 * and long presses post a move command. A tap schedules a stop through the shared Handler, while a
 * long press sets mStartCalled so the stop is sent only when the finger lifts. onDestroy closes
 * the stream.
 */
package com.selronix.smartcontrol.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.here.oksse.OkSse;
import com.here.oksse.ServerSentEvent;
import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.utils.AppConstants;
import com.selronix.smartcontrol.utils.DoorBellUtil;
import com.jsibbold.zoomage.ZoomageView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraStreamActivity extends AppCompatActivity implements View.OnClickListener,View.OnLongClickListener,View.OnTouchListener {
    private ImageView close_iv;
    private Activity mActivity;
    /**
     * Set by onClick just before moveIPCam, which reads it as the "dir" field; it holds one of
     * "Up", "Down", "Left" or "Right", or stays empty until the first button press.
     */
    private String direction = "";
    private ZoomageView camera_img2,camera_img_land;
    private CustomTextView left_tv,right_tv,top_tv,bottom_tv;
    private CustomTextView left_tv_land,right_tv_land,top_tv_land,bottom_tv_land;
    private RelativeLayout land_left_rl,land_right_rl,main_control_rl;
    private static final String TAG = CameraStreamActivity.class.getSimpleName();
    private ImageView recent_iv;
    private String camName;
    private String camID;
    private String camDIDX;
    /**
     * Open stream connection, kept so onDestroy can close it; null before fetchCameraStream runs
     * and after the activity is destroyed.
     */
    private ServerSentEvent roomStreamDetailsEvent;
    /**
     * Created on the main thread, so the delayed stop posted from a network callback runs on the
     * UI looper; onClick removes pending stops through the same instance.
     */
    private Handler mHandler;
    /**
     * True while a long press is in progress: moveIPCam then skips the timed stop, and onTouch
     * sends the stop on ACTION_UP and clears the flag.
     */
    private boolean mStartCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidAppUtils.activateFullScreen(this);
        setContentView(R.layout.activity_camera_stream);
        mHandler = new Handler();
        mActivity = this;
        close_iv = findViewById(R.id.close_iv);
        camera_img2 = findViewById(R.id.camera_img2);
        camera_img_land = findViewById(R.id.camera_img_land);
        left_tv = findViewById(R.id.left);
        right_tv = findViewById(R.id.right);
        top_tv = findViewById(R.id.top);
        bottom_tv = findViewById(R.id.bottom);

        recent_iv=findViewById(R.id.recent_iv);
        left_tv_land = findViewById(R.id.left1);
        right_tv_land = findViewById(R.id.right1);
        top_tv_land = findViewById(R.id.top1);
        bottom_tv_land = findViewById(R.id.bottom1);
        title_tv = findViewById(R.id.settitle_tv);
        land_left_rl = findViewById(R.id.land_left_rl);
        land_right_rl = findViewById(R.id.land_right_rl);

        main_control_rl = findViewById(R.id.main_control_rl);
        // The stream is opened only when extras are present; without them no camera id is known
        // and the image views stay empty.
        if(getIntent().getExtras()!=null){
            Bundle bundle=getIntent().getExtras();
            camName = bundle.getString("came_name");
            camID = bundle.getString("cam_id");
            camDIDX = bundle.getString("cam_didx");
            title_tv.setVisibility(View.VISIBLE);
            // Falls back to the shared DoorBellUtil name when the "came_name" extra is absent.
            title_tv.setText(camName==null
                    ?DoorBellUtil.mCamName
                    :camName);
            fetchCameraStream();
        }

        left_tv.setOnClickListener(this);
        right_tv.setOnClickListener(this);
        top_tv.setOnClickListener(this);
        bottom_tv.setOnClickListener(this);

        left_tv.setOnLongClickListener(this);
        right_tv.setOnLongClickListener(this);
        top_tv.setOnLongClickListener(this);
        bottom_tv.setOnLongClickListener(this);

        left_tv.setOnTouchListener(this);
        right_tv.setOnTouchListener(this);
        top_tv.setOnTouchListener(this);
        bottom_tv.setOnTouchListener(this);

        left_tv.setOnClickListener(this);
        right_tv.setOnClickListener(this);
        top_tv.setOnClickListener(this);
        bottom_tv.setOnClickListener(this);

        left_tv_land.setOnClickListener(this);
        right_tv_land.setOnClickListener(this);
        top_tv_land.setOnClickListener(this);
        bottom_tv_land.setOnClickListener(this);
        close_iv.setOnClickListener(this);
        recent_iv.setOnClickListener(this);
        // The control panel starts hidden; the direction buttons referenced above stay wired even
        // though this container is not shown.
        main_control_rl.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both image views receive every frame, so switching orientation only swaps visibility.
        // INVISIBLE keeps the hidden view's layout space, unlike GONE.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AndroidAppUtils.showLog(TAG,"isLandscape: ");
            camera_img_land.setVisibility(View.VISIBLE);
            camera_img2.setVisibility(View.INVISIBLE);
        }else{
            AndroidAppUtils.showLog(TAG,"isportrait: ");
            camera_img_land.setVisibility(View.INVISIBLE);
            camera_img2.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Opens a server-sent event stream for camID and renders each frame as it arrives; called once
     * from onCreate.
     */
    private void fetchCameraStream() {
        AndroidAppUtils.showLog(TAG, "fetching camera details: "+camID);
        String apiUrl = AppConstants.IS_LOCAL_SERVER_ALIVE
                ?"http://"+PreferenceManager.getInstance(mActivity).getLocalIPAddress()
                :AppConstants.HOST_NAME;
        // The camera id goes in as the "id" query parameter, so the URL becomes base +
        // /getipcamstream?id=<camID> with the id URL-encoded.
        String url = HttpUrl.parse(apiUrl+"/getipcamstream")
                .newBuilder()
                .addQueryParameter("id", camID).build().toString();
        AndroidAppUtils.showLog(TAG, "url for details: "+url);

        // This is the okhttp3 Request that OkSse takes; the move and stop calls below use the
        // older com.squareup.okhttp types, which is why those are written with full names.
        Request request = new Request.Builder()
                .url(url)
                .header(AppConstants.KEY_AUTH_KEY,AppConstants.AUTH_TOKEN)
                .build();
        // The listener callbacks run off the main thread, so view updates are pushed through
        // runOnUiThread.
        roomStreamDetailsEvent = new OkSse().newServerSentEvent(request, new ServerSentEvent.Listener() {

            @Override
            public void onOpen(ServerSentEvent sse, Response response) {
                AndroidAppUtils.showLog(TAG, "connection open"+camID);

            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, final String message) {
                AndroidAppUtils.showLog(TAG, "message received "+message);
                // Any message containing the app's error string is treated as a failure and shows
                // a retry toast instead of a frame.
                if(message.contains(mActivity.getString(R.string.error))) {
                    AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
                }else{
                    // Decoding and setImageBitmap run on the UI thread because the views may only
                    // be touched there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AndroidAppUtils.showLog(TAG, " setting camera stream: "+ camID);
                            // Strips the data-URL prefix so only the base64 payload is decoded;
                            // for a message "data:image/jpeg;base64,/9j/..." only "/9j/..."
                            // reaches Base64.decode.
                            byte[] decodedString = Base64.decode(message.replace("data:image/jpeg;base64,",""), Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            camera_img2.setImageBitmap(decodedByte);
                            camera_img_land.setImageBitmap(decodedByte);
                        }
                    });



                }

            }

            @Override
            public void onComment(ServerSentEvent sse, String comment) {


            }

            // Both retry hooks return false, so the listener asks for no reconnection or
            // retry-time handling.
            @Override
            public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                return false;
            }

            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response) {
                return false;

            }

            @Override
            public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {

                return null;
            }

            @Override
            public void onClosed(ServerSentEvent sse) {
                AndroidAppUtils.showLog(TAG, "connection closed");
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the stream stops further frames from reaching views of a destroyed activity; the
        // field is then cleared so the connection is not reused.
        if(roomStreamDetailsEvent!=null){
            roomStreamDetailsEvent.close();
        }
        roomStreamDetailsEvent=null;
    }

    TextView title_tv;
    @Override
    public void onClick(View view) {
        // Cancels any pending timed stop first, so a fresh press is not cut short by the stop left
        // over from the previous tap.
        mHandler.removeCallbacks(stop);
        switch (view.getId()){

            // Each portrait button id and its landscape twin map to the same direction string.
            case R.id.top:
            case R.id.top1:
                direction = "Up";
                moveIPCam();
                break;
            case R.id.bottom:
            case R.id.bottom1:
                direction = "Down";
                moveIPCam();
                break;
            case R.id.left:
            case R.id.left1:
                direction = "Left";
                moveIPCam();
                break;

            case R.id.right:
            case R.id.right1:
                direction = "Right";
                moveIPCam();
                break;

            case R.id.close_iv:
                this.finish();
                break;
            case R.id.recent_iv:
                // Passes the camera id on to the history screen and finishes this one, which also
                // closes the stream through onDestroy.
                mActivity.startActivity(new Intent(mActivity, IpCameraHistory.class).putExtra("cam_id",camID));
                this.finish();
                break;
        }
    }

    /**
     * Posts the camera id to /stopmoveipcam to halt motion. It is called by the delayed stop
     * Runnable after a tap and directly from onTouch when a long press ends.
     */
    private void stopmoveipcam(){
        String hostname = AppConstants.IS_LOCAL_SERVER_ALIVE
                ?"http://"+PreferenceManager.getInstance(mActivity).getLocalIPAddress()
                :AppConstants.HOST_NAME;
        OkHttpClient client = new OkHttpClient();

        String url = HttpUrl.parse(hostname+"/stopmoveipcam")
                .newBuilder()
                .build().toString();

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id",camID);
            AndroidAppUtils.showLog(TAG,jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        // The body is {"id":camID}, posted with the auth header.
        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                .url(url)
                .header(AppConstants.KEY_AUTH_KEY,AppConstants.AUTH_TOKEN)
                .post(body)
                .build();
        AndroidAppUtils.showLog(TAG,request.url()+": url stop");
        // Runs asynchronously; a network failure hides any progress dialog and shows a retry
        // toast, and an error string in a successful response also shows the toast.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request request1, IOException e) {

                AndroidAppUtils.showLog(TAG, "request failed");
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {

                String str_response = response.body().string();

                if(response.isSuccessful()) {

                    if(str_response.contains(mActivity.getString(R.string.success))) {

                    }
                    if(str_response.contains(mActivity.getString(R.string.error))) {
                        AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
                    }
                }

            }
        });
    }

    /**
     * Posts a move command for camID in the current direction. For example, after tapping the top
     * button the body is {"id":camID,"dir":"Up","speed":0,"sensitivity":700}.
     */
    private void moveIPCam() {
        String hostname = AppConstants.IS_LOCAL_SERVER_ALIVE
                ?"http://"+PreferenceManager.getInstance(mActivity).getLocalIPAddress()
                :AppConstants.HOST_NAME;
        OkHttpClient client = new OkHttpClient();

        String url = HttpUrl.parse(hostname+"/moveipcam")
                .newBuilder()
                .build().toString();

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id",camID);
            jsonObject.put("dir",direction);
            jsonObject.put("speed",0);
            jsonObject.put("sensitivity",700);
            AndroidAppUtils.showLog(TAG,jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                .url(url)
                .header(AppConstants.KEY_AUTH_KEY,AppConstants.AUTH_TOKEN)
                .post(body)
                .build();
        AndroidAppUtils.showLog(TAG,request.url()+": url");
        // The stop after a tap is scheduled only once the server confirms the move, so a failed
        // move schedules no stop.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request request1, IOException e) {

                AndroidAppUtils.showLog(TAG, "request failed");
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {

                // The response body is read once here and then matched against the app's success
                // and error strings.
                String str_response = response.body().string();
                AndroidAppUtils.showLog(TAG,"camera direction: "+str_response);
                if(response.isSuccessful()) {

                    if(str_response.contains(mActivity.getString(R.string.success))) {
                        // a single tap moves briefly, then stops; a long press keeps moving until release
                        if (!mStartCalled)
                            mHandler.postDelayed(stop,300);
                    }

                    if(str_response.contains(mActivity.getString(R.string.error))) {
                        AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
                    }
                }

            }
        });

    }
    /**
     * Shared stop task; keeping a single instance lets onClick cancel it with removeCallbacks.
     */
    Runnable stop = new Runnable() {
        @Override
        public void run() {
            stopmoveipcam();
        }
    };

    /**
     * Sets the long-press flag before delegating to onClick, so the move's success handler skips
     * the 300 ms stop and motion continues until release.
     */
    @Override
    public boolean onLongClick(View v) {

        Log.i(TAG, "onLongClick" + mStartCalled);
        mStartCalled = true;
        onClick(v);
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Forwards the event to the view's own handling so click and long-click detection still
        // fire even though this listener consumes the event.
        v.onTouchEvent(event);

        // Release ends a long press with an immediate stop. A plain tap leaves the flag false, so
        // it relies on the timed stop instead.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            Log.i(TAG, "onTouchEvent called");
            if (mStartCalled) {
                stopmoveipcam();
                mStartCalled = false;
            }
        }
        return true;
    }
}
