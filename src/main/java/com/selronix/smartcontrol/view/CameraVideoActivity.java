/*
 * Shows a live camera stream in full screen and lets the user steer the camera, open camera audio
 * and send an unlock code. Playback starts with fetchCamRstpURL asking the local or remote server
 * for an RTSP address; updateVideoUrl passes it to initializePlayer two seconds later on the main
 * thread, libVLC draws onto the layout's SurfaceView, and setSize fits that surface to the window.
 * A progress dialog with a ten-second check, a retry dialog and the flag
 * AppConstants.IS_CAM_VIDEO_ACTIVE link the fetch, playback and lifecycle. Direction buttons post
 * move and stop requests, the call button opens audio through AudioManagerApp, and the lock button
 * sends an OTP through IglooLockUtil. onStop and onDestroy release the player, and a rotation
 * rebuilds the UI and fetches the stream again.
 */
package com.selronix.smartcontrol.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.here.oksse.ServerSentEvent;
import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.model.CameraModel;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.utils.AppConstants;
import com.selronix.smartcontrol.utils.AudioManagerApp;
import com.selronix.smartcontrol.utils.DoorBellUtil;
import com.selronix.smartcontrol.utils.IglooLockUtil;
import com.selronix.smartcontrol.view.fragments.MyPlayerListener;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Acts as its own click, long-click and touch listener and as the libVLC output callback, so one
 * instance holds all UI, player and network state; most view fields are bound again by initUI
 * whenever the layout changes.
 */
public class CameraVideoActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener,
        View.OnLongClickListener, IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener {

    private static final String TAG = "CameraVideoActivity";
    /**
     * Full room_id extra from the intent; roomId keeps only the part before the first underscore.
     */
    private String room = "";
    private SurfaceView mSurface;
    private LibVLC libvlc;
    private String roomId = "";
    /**
     * Camera id sent in every server request; taken from the cam_id extra, else from
     * DoorBellUtil.mCamId, and null when neither is set.
     */
    private String mCamId = null;
    private String camID, camName;
    private FloatingActionButton mButton;
    private VideoView camera_img_land, camera_img2;
    private CustomTextView left_tv, right_tv, top_tv, bottom_tv,arrow_tv;
    private CustomTextView left_tv_land, right_tv_land, top_tv_land, bottom_tv_land;
    private ImageView close_iv;
    private ImageView recent_iv;
    private RelativeLayout land_left_rl, land_right_rl;
    /**
     * Refreshed from the configuration in onCreate and in every setSize call; setSize uses it to
     * correct swapped decor sizes and to pick the surface height.
     */
    private boolean mIsPotrait = true;
    private Activity mActivity;
    /**
     * Holds the most recently created OTP or retry dialog; the buttons of both dialogs dismiss
     * whichever dialog this field holds when they are clicked.
     */
    AlertDialog alertDialog;
    /**
     * Buffering dialog; dismissDialog sets it to null, which the timeout runnable r checks before
     * offering a retry.
     */
    ProgressDialog pDialog;
    private RelativeLayout main_control_rl;
    private String camDIDX;
    private ServerSentEvent roomStreamDetailsEvent;
    AudioManagerApp mAudiomanager;
    private ArrayList<CameraModel> cameraList = new ArrayList<>();
    private OkHttpClient okHttpClient;
    private ImageView mLockView;
    /**
     * Lock id for the OTP dialog, copied once from a static set by the room screen or a doorbell
     * notification; while empty the lock button is hidden.
     */
    private String mCamLock = null;
    String mOtpName = "";
    TextView title_tv;
    TextView status_tv;
    /**
     * Created without a looper argument during construction on the main thread, so its messages
     * run on the UI thread; it is also handed to AudioManagerApp. Code 500 shows Started and
     * queues 700 after 300 ms, which shows End Call and the end-call icon; 600 shows Start Call.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Log.i(TAG, "handle message" + msg.what);

            switch (msg.what) {
                case 500:
                    status_tv.setText("Started" + "  ");
                    mHandler.sendEmptyMessageDelayed(700, 300);
                    break;
                case 600:
                    status_tv.setText("Start Call");
                    break;
                case 700:
                    status_tv.setText("End Call"+"  ");
                    call_iv.setImageResource(R.drawable.call_end);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * True from a long press on a direction button until its ACTION_UP; while true a move reply
     * schedules no automatic stop, and onTouch sends the stop instead.
     */
    private boolean mStartCalled = false;
    /**
     * Set by onClick just before moveIPCam, which copies it into the dir field of the request.
     */
    private String direction = "";
    ImageView call_iv;
    /**
     * Result of the permission check in onCreate, the only place it is set; the call button
     * refuses to open audio while it is false.
     */
    private boolean mPermission = false;

    /*************
     * VideoView
     ************/
    private SurfaceHolder holder;
    /**
     * Paired with libvlc: both are created by initializePlayer and released by releasePlayer, and
     * a null libvlc means no player exists.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * Static and overwritten by setSize and releasePlayer, so it holds the last computed size
     * rather than the stream's own resolution.
     */
    public static int mVideoWidth;
    public static int mVideoHeight;
    private final static int VideoSizeChanged = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        okHttpClient = new OkHttpClient();
        // Set before any fetch so that failure callbacks may open the retry dialog; onDestroy
        // clears it.
        AppConstants.IS_CAM_VIDEO_ACTIVE = true;
        AndroidAppUtils.activateFullScreen(this);
        setContentView(R.layout.activity_camera_view);
        mActivity = this;

        mIsPotrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Checked once at creation; a permission granted later is not seen by the call button
        // until the activity is created again.
        mPermission = isStoragePermissionGranted();
        initUI();
    }

    /**
     * On Android 6 and later the result depends only on RECORD_AUDIO: the storage check only logs,
     * and a refusal shows a toast pointing to the app settings. Earlier versions always return
     * true. No permission is requested here.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                AndroidAppUtils.showLog(TAG, "Permission is granted");
            }

            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                AndroidAppUtils.showLog(TAG, "Permission is granted");
                return true;
            }
            else {
                AndroidAppUtils.showToast(this, "Please give storage/Audio permission to this app from App Permissions");
                AndroidAppUtils.showLog(TAG, "Permission is revoked");
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            AndroidAppUtils.showLog(TAG, "Permission is granted");
            return true;
        }
    }
    //         Handle permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only logs the first result; mPermission is not updated here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AndroidAppUtils.showLog(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
        }
    }
    /**
     * On the first start, initUI in onCreate has already set holder, so the fetch it started is
     * not repeated here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // onStop released the player and cleared holder: coming back fetches the stream and plays
        // it again.
        if (holder == null) {
            createDialog();
            fetchCamRstpURL(mCamId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback is released whenever the activity leaves the screen; onStart starts it again.
        releasePlayer();
    }

    /**
     * Returns the parsed Uri only for a string URLUtil accepts as a URL, else null;
     * initializePlayer parses its address without this check.
     */
    private Uri getMedia(String mediaPath) {
        if (URLUtil.isValidUrl(mediaPath))
            return Uri.parse(mediaPath);
        else
            return null;
    }

    /**
     * Handles rotation in place: the matching layout replaces the old one, so every view reference
     * is stale and initUI binds them again, which also shows a new buffering dialog and fetches
     * the stream again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        /**********
         *  Handle orientation
         *****/
        Log.i(TAG, "onConfigurationChanged");

        // Both branches hide only the navigation bar; onWindowFocusChanged later applies the full
        // immersive flags.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide navigation bar
            Log.i(TAG, "onConfigurationChanged landscape");
            setContentView(R.layout.activity_camera_view_land);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            Log.i(TAG, "onConfigurationChanged potrait");
            setContentView(R.layout.activity_camera_view);
        }
        // The old progress dialog is dismissed here because initUI replaces pDialog with a new one
        // and would otherwise leave the old one showing.
        dismissDialog();
        initUI();
    }


    /**
     * Re-applies immersive mode whenever focus returns, since dialogs or the system can bring the
     * bars back.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        AndroidAppUtils.showLog(TAG, "onWindowFocusChanged");
        if (hasFocus) {
            hideSystemUI();
        }
    }

    // To make fullscreen
    private void hideSystemUI() {
//         Enables regular immersive mode.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    // Shows the system bars by removing all the flags
    private void showSystemUI() {

        // Keeps the layout flags, so content stays laid out under the bars when they reappear.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    // Init view
    private void initUI() {
        // Runs from onCreate and after every rotation, so each run binds the listeners again,
        // shows a new progress dialog and starts a new stream fetch.
        close_iv = findViewById(R.id.close_iv);
        recent_iv = findViewById(R.id.recent_iv);
        mLockView = findViewById(R.id.lockvideo);
        camera_img_land = findViewById(R.id.camera_img_land);
        left_tv = findViewById(R.id.left);
        right_tv = findViewById(R.id.right);
        top_tv = findViewById(R.id.top);
        bottom_tv = findViewById(R.id.bottom);
        arrow_tv = findViewById(R.id.arrow);
        title_tv = findViewById(R.id.settitle_tv);

        left_tv_land = findViewById(R.id.left1);
        right_tv_land = findViewById(R.id.right1);
        top_tv_land = findViewById(R.id.top1);
        bottom_tv_land = findViewById(R.id.bottom1);

        land_left_rl = findViewById(R.id.land_left_rl);
        land_right_rl = findViewById(R.id.land_right_rl);
        main_control_rl = findViewById(R.id.main_control_rl);

        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            room = getIntent().getStringExtra("room_id");
            // Keeps the part before the first underscore, e.g. 12_kitchen gives 12; a room_id
            // without an underscore is kept whole.
            roomId = room.split("_")[0];
            AndroidAppUtils.showLog(TAG,"roomId: "+roomId);
            camName = extras.getString("came_name");
            AndroidAppUtils.showLog(TAG,"camName: "+camName);
            title_tv.setVisibility(View.VISIBLE);
            // A null cam_name extra falls back to the camera name held in DoorBellUtil.
            title_tv.setText(camName == null ? DoorBellUtil.mCamName : camName);
            mCamId = extras.getString("cam_id");
            mCamId = mCamId == null ? DoorBellUtil.mCamId : mCamId;
            camDIDX = extras.getString("cam_didx");

            // The class extra names the caller and selects which static lock id is consumed.
            String roomclassName = extras.getString("class");
            AndroidAppUtils.showLog(TAG,"locktype: before roomclassName"+roomclassName+RoomDetailsActivity.mlockid+"noti"+DoorBellUtil.mLockidnoti);

            if(!TextUtils.isEmpty(roomclassName)) {
                // Each static is cleared after it is copied, so the lock id is taken once; a later
                // run after rotation finds it empty and keeps the mCamLock already held.
                if (roomclassName.contains("room_activity") && !TextUtils.isEmpty(RoomDetailsActivity.mlockid)) {

                    mCamLock = RoomDetailsActivity.mlockid;
                    RoomDetailsActivity.mlockid = "";

                } else if (roomclassName.contains("doorbell_noti") && !TextUtils.isEmpty(DoorBellUtil.mLockidnoti)) {
                    mCamLock = DoorBellUtil.mLockidnoti;
                    DoorBellUtil.mLockidnoti = "";
                }
            }
            AndroidAppUtils.showLog(TAG,"locktype: mCamLock"+mCamLock);
            if(TextUtils.isEmpty(mCamLock))
                mLockView.setVisibility(View.GONE);
        }

        camera_img2 = findViewById(R.id.camera_img2);

        // Also schedules the ten-second timeout runnable r on mHandler.
        createDialog();


        left_tv.setOnClickListener(this);
        right_tv.setOnClickListener(this);
        top_tv.setOnClickListener(this);
        bottom_tv.setOnClickListener(this);
        arrow_tv.setOnClickListener(this);
        left_tv.setOnLongClickListener(this);
        right_tv.setOnLongClickListener(this);
        top_tv.setOnLongClickListener(this);
        bottom_tv.setOnLongClickListener(this);
        left_tv.setOnTouchListener(this);
        right_tv.setOnTouchListener(this);
        top_tv.setOnTouchListener(this);
        bottom_tv.setOnTouchListener(this);
        left_tv_land.setOnClickListener(this);
        right_tv_land.setOnClickListener(this);
        top_tv_land.setOnClickListener(this);
        bottom_tv_land.setOnClickListener(this);
        close_iv.setOnClickListener(this);
        recent_iv.setOnClickListener(this);
        AndroidAppUtils.showLog(TAG,"DoorBellUtil.mCamId: "+DoorBellUtil.mCamId+
                "mCamId "+mCamId);
        status_tv = findViewById(R.id.txtStatus);
        call_iv = findViewById(R.id.iv_call);
        call_iv.setOnClickListener(this);
        // Without a camera id the user is offered the launch screen or leaving; the stream fetch
        // below still runs with the null id.
        if (mCamId == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.login_fail)
                    .setMessage(R.string.plz_login_amzn)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mActivity.startActivity(new Intent(mActivity, LaunchScreen.class));
                            finish();
                        }
                    })

                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //  Action for 'NO' Button
                            finish();
                        }
                    });

            /*Creating dialog box*/
            AlertDialog alert = builder.create();
            alert.show();
        }

        AndroidAppUtils.showLog(TAG, "onStart" + mCamId);
        // initializePlayer runs from a runnable posted to the main looper, so it cannot run before
        // this method returns and mSurface below is set.
        fetchCamRstpURL(mCamId);
        mSurface = findViewById(R.id.surface);
        // A non-null holder tells onStart that the stream is already being fetched.
        holder = mSurface.getHolder();
        mLockView.setOnClickListener(this);

    }


    /**
     * Each call shows a new cancelable progress dialog and schedules another run of r ten seconds
     * later; earlier pending runs are not removed and act on whatever pDialog is current when they
     * fire.
     */
    private void createDialog() {
        pDialog = new ProgressDialog(this);
        pDialog.setTitle("Connecting to Camera");
        pDialog.setMessage("Buffering...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        pDialog.show();
        mHandler.postDelayed(r, 10000);
    }

    /**
     * Runs on the main thread through updateVideoUrl. The output is bound to mSurface and sized
     * before attachViews, and the media is set and played last.
     */
    private void initializePlayer(String filePath) {
        AndroidAppUtils.showLog(TAG, "initializePlayer");
        ArrayList<String> options = new ArrayList<>();
        options.add("--aout=opensles");
        options.add("--audio-time-stretch");
        options.add("-vvv");
        options.add("--aout=opensles");

        // Forces RTSP over TCP and the H.264 decoder; the logging options write libVLC's verbose
        // output to a file.
        options.add("--rtsp-tcp");
        options.add("--avcodec-codec=h264");
        options.add("--file-logging");
        options.add("--logfile=vlc-log.txt");

        // A retry or a rotation fetches the stream again while a player may exist: that one is
        // released first, and the holder that releasePlayer clears is taken again.
        releasePlayer();
        holder = mSurface.getHolder();
        libvlc = new LibVLC(getApplicationContext(), options);
        holder.setKeepScreenOn(true);


        mMediaPlayer = new MediaPlayer(libvlc);
        // MyPlayerListener receives the playback events of each new player.
        mMediaPlayer.setEventListener(mPlayerListener);
        final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        vlcVout.setVideoView(mSurface);
        // Starts from the full display size in pixels; setSize then fits the surface into the
        // window.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mVideoWidth = dm.widthPixels;
        mVideoHeight = dm.heightPixels;
        AndroidAppUtils.showLog(TAG, " initialize mVideoWidth" + mVideoWidth + "mVideoHeight" + mVideoHeight);
        setSize(mVideoWidth, mVideoHeight);
        // Forces a 4:3 display aspect ratio on the picture regardless of the size set above.
        mMediaPlayer.setAspectRatio("4:3");
        // Registering this activity delivers onSurfacesCreated and onSurfacesDestroyed once
        // attachViews creates the surfaces.
        vlcVout.addCallback(this);
        vlcVout.attachViews();

        // Uri.parse does not validate the address; a bad one only fails inside libVLC.
        Media m = new Media(libvlc, Uri.parse(filePath));
        mMediaPlayer.setMedia(m);
        mMediaPlayer.play();


    }

    /**
     * Fits the SurfaceView to the window and sets the buffer size libVLC renders into. A size
     * product of 1 or less, or a missing holder or surface, returns early, so after a release the
     * surface is left untouched.
     */
    public void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // The arguments are stored before this check, so even an early return updates the static
        // size.
        if (mVideoWidth * mVideoHeight <= 1)
            return;

        if (holder == null || mSurface == null)
            return;

        // get screen size
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();
        AndroidAppUtils.showLog(TAG + "setSize", " width " + w + " height " + h);
        mIsPotrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // getWindow().getDecorView() doesn't always take orientation into
        // account, we have to correct the values
        if (w > h && mIsPotrait || w < h && !mIsPotrait) {
            // Example: in portrait the decor view may report 2400 by 1080; the swap turns it into
            // 1080 wide and 2400 high.
            int i = w;
            w = h;
            h = i;
        }

        // Fits the video into the screen: a wider video keeps w and reduces h, e.g. 16:9 on a 1080
        // wide portrait screen gives h = 607; otherwise h is kept and w is reduced. Only w is used
        // afterwards, h is just logged.
        float videoAR = (float) mVideoWidth / (float) mVideoHeight;
        float screenAR = (float) w / (float) h;

        if (screenAR < videoAR)
            h = (int) (w / videoAR);
        else
            w = (int) (h * videoAR);
        //* Modify mVideoHeight as per orientation so to make video playback clear
        mVideoHeight = mIsPotrait && mVideoHeight > 1080 ? mVideoHeight / 2 : 1080;
        AndroidAppUtils.showLog(TAG + "setSize", mVideoWidth + "mVideoWidth mVideoHeight " + mVideoHeight);
        // mVideoHeight was just replaced: in portrait a height above 1080 is halved, e.g. 2400
        // gives 1200; in landscape, or at 1080 or below, it becomes 1080. That value is both the
        // buffer height and the surface height.
        holder.setFixedSize(mVideoWidth, mVideoHeight);

        // With a 1080 by 2400 portrait screen and equal aspect ratios the surface gets about 1080
        // by 1200.
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        lp.width = w;
        lp.height = mVideoHeight;
        mSurface.setLayoutParams(lp);
        mSurface.invalidate();
        AndroidAppUtils.showLog(TAG + "setSize", w + "  widthHeight " + h + "isPortrait" + mIsPotrait);
    }

    /**
     * Returns at once if the player was already released, so the calls from onStop, onDestroy,
     * onSurfacesDestroyed and initializePlayer release each player at most once. Nulling holder
     * makes setSize skip the surface until initializePlayer fetches the holder again.
     */
    public void releasePlayer() {
        AndroidAppUtils.showLog(TAG + "releasePlayer", "libvlc" + libvlc);
        if (libvlc == null)
            return;
        if (mMediaPlayer != null) {
            // Teardown order: stop playback, remove this callback and detach the views, release
            // the player, and only then release the LibVLC instance it was built on.
            mMediaPlayer.stop();
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            mMediaPlayer.release();
            mMediaPlayer = null;
            holder = null;
            libvlc.release();
            libvlc = null;
        }
        // Reached only when libvlc was non-null; resets the shared static size.
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        // Cleared after the release so fetch replies still in flight no longer open the retry
        // dialog; the move and audio callbacks do not check it.
        AppConstants.IS_CAM_VIDEO_ACTIVE = false;
        if (roomStreamDetailsEvent != null) {
            roomStreamDetailsEvent.close();
            roomStreamDetailsEvent = null;
        }
        // mAudiomanager exists only after an audio call has started; the camera audio is closed on
        // the server and destoryAudio is called on the manager.
        if (mAudiomanager != null) {
            DoorBellUtil.closeHAGAudio(mCamId, mAudiomanager);
            mAudiomanager.destoryAudio();

        }
    }

    @Override
    public void onClick(View v) {
        // Any click cancels a stop still pending from an earlier tap, so tapping again within 300
        // ms keeps the camera moving until the new reply schedules its own stop.
        mHandler.removeCallbacks(stop);
        switch (v.getId()) {
            case R.id.arrow:
                // The arrow toggles the four portrait direction buttons; its text records the
                // state, with + meaning hidden.
                if (arrow_tv.getText().toString().equals("+")) {
                    left_tv.setVisibility(View.VISIBLE);
                    right_tv.setVisibility(View.VISIBLE);
                    top_tv.setVisibility(View.VISIBLE);
                    bottom_tv.setVisibility(View.VISIBLE);
                    arrow_tv.setText("-");
                } else {
                    left_tv.setVisibility(View.GONE);
                    right_tv.setVisibility(View.GONE);
                    top_tv.setVisibility(View.GONE);
                    bottom_tv.setVisibility(View.GONE);
                    arrow_tv.setText("+");
                }
                break;

            // Portrait and landscape buttons share each direction; moveIPCam reads it from the
            // field.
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

            case R.id.close_iv:
                // closeHAGAudio is called even when no call was started, with mAudiomanager
                // possibly null.
                DoorBellUtil.closeHAGAudio(mCamId, mAudiomanager);
                finish();
                break;

            case R.id.recent_iv:
                // Opens the history of the same camera and finishes this screen, so onDestroy
                // releases the player.
                mActivity.startActivity(new Intent(mActivity, IpCameraHistory.class).putExtra("cam_id",
                        mCamId));
                finish();
                break;

            case R.id.iv_call:

                /************
                 * OpenCamaudio
                 *******/
                if (!mPermission) {
                    AndroidAppUtils.showToast(mActivity,mActivity.getString(R.string.perm_audio));
                }else {
                    AndroidAppUtils.showLog(TAG, "onClick" + AppConstants.IS_CAM_OPEN);
                    // AppConstants.IS_CAM_OPEN is global and set by a success reply in
                    // openHAGAudio; this branch switches between opening and closing the audio.
                    if (!AppConstants.IS_CAM_OPEN) {
                        openHAGAudio(mCamId);
                    } else {
                        AndroidAppUtils.showLog(TAG, "onClick " + " close called" + mCamId + AppConstants.IS_CAM_OPEN);
                        DoorBellUtil.closeHAGAudio(mCamId, mAudiomanager);
                        // Closing resets the icon, shows Start Call after 300 ms through message
                        // 600, and frees the orientation that sendAudio locked.
                        call_iv.setImageResource(R.drawable.call_start);
                        mHandler.sendEmptyMessageDelayed(600, 300);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }
                break;

            case R.id.lockvideo:
                AndroidAppUtils.showLog(TAG, "Send lock === ");
                mOtpName = "";
                // Builds the OTP dialog; mOtpName is cleared first so an earlier entry is not
                // reused.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity, R.style.OtpAlertDialogios);
                ViewGroup viewGroup = mActivity.findViewById(android.R.id.content);
                final View dialogView = LayoutInflater.from(v.getContext()).inflate(R.layout.ios_otp_send, viewGroup, false);

                View otp_ok = dialogView.findViewById(R.id.otp_ok);

                otp_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText mOtpasc = dialogView.findViewById(R.id.otp_name);
                        mOtpName = mOtpasc.getText().toString();

                        // An empty entry keeps the dialog open with a toast; otherwise
                        // IglooLockUtil is constructed with the lock id, this activity and the
                        // OTP, and the dialog closes.
                        if (TextUtils.isEmpty(mOtpName))
                            AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.otp_empty));
                        else {

                            new IglooLockUtil(mCamLock, mActivity, mOtpName);
                            alertDialog.dismiss();

                        }
                    }
                });
                View otp_cancel = dialogView.findViewById(R.id.otp_cancel);

                otp_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                alertDialogBuilder.setView(dialogView);
                // Stored in the shared alertDialog field so the OK and Cancel listeners above can
                // dismiss it.
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                break;


            default:
                break;

        }
    }

    /**
     * Sends one move command for the current direction as a JSON POST. The base address is the
     * saved local IP over plain HTTP when the local server is reachable, otherwise
     * AppConstants.HOST_NAME. A tap stops 300 ms after a success reply; a long press keeps moving
     * until onTouch sees the finger lift.
     */
    private void moveIPCam() {
        String url;
        if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
            url = "http://" + PreferenceManager.getInstance(mActivity).getLocalIPAddress();
        } else
            url = AppConstants.HOST_NAME;
        OkHttpClient client = new OkHttpClient();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url + "/moveipcam").newBuilder();

        String url1 = urlBuilder.build().toString();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", mCamId);
            jsonObject.put("dir", direction);
            // Speed 0 and sensitivity 700 are sent as fixed values with every move.
            jsonObject.put("speed", 0);
            jsonObject.put("sensitivity", 700);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        Request request = new Request.Builder()
                .url(url1)
                .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                .post(body)
                .build();

        // OkHttp runs these callbacks on a background thread, not the UI thread.
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                AndroidAppUtils.showLog(TAG, "request failed");
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String res;
                res = response.body().string();
                AndroidAppUtils.showLog(TAG, "camera direction: " + res + "res" + response);

                if (response.isSuccessful()) {
                    // Success and error are found by substring search with string resources, so
                    // both checks can match the same reply.
                    if (res.contains(mActivity.getString(R.string.success))) {
                        // A single tap stops the movement again after 300 ms
                        if(!mStartCalled)
                            mHandler.postDelayed(stop,300);


                    }
                    if (res.contains(mActivity.getString(R.string.error))) {
                        AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
                    }

                }
            }

        });
    }

    /**
     * Posted by a successful single-tap move and removed by the next click.
     */
    Runnable stop = new Runnable() {
        @Override
        public void run() {
            AndroidAppUtils.showLog(TAG,"setting stop " + mCamId);
            stopmoveipcam();
        }
    };

    /**
     * POSTs the camera id to stopmoveipcam on the same base address moveIPCam uses; a success
     * reply needs no action and an error reply shows a retry toast. Called from the stop runnable
     * and directly from onTouch.
     */
    private void stopmoveipcam() {
        String url;
        if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
            url = "http://" + PreferenceManager.getInstance(mActivity).getLocalIPAddress();
        } else
            url = AppConstants.HOST_NAME;
        OkHttpClient client = new OkHttpClient();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url + "/stopmoveipcam").newBuilder();

        String url1 = urlBuilder.build().toString();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", mCamId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        Request request = new Request.Builder()
                .url(url1)
                .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                .post(body)
                .build();

        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                AndroidAppUtils.showLog(TAG, "request failed");
                AndroidAppUtils.hideProgressDialog();
                AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String res;
                res = response.body().string();
                AndroidAppUtils.showLog(TAG, "camera stop direction: ");

                if (response.isSuccessful()) {
                    if (res.contains(mActivity.getString(R.string.success))) {
                    }
                    if (res.contains(mActivity.getString(R.string.error))) {
                        AndroidAppUtils.showToast(mActivity, mActivity.getString(R.string.try_again));
                    }

                }
            }

        });
    }

    /**
     * Asks the server for the camera's RTSP URL and starts the player with it. Failures in the
     * reply and network failures show the retry dialog.
     */
    private void fetchCamRstpURL(final String camId) {
        // Remote access here uses the stored public hostname, while the move and audio calls use
        // AppConstants.HOST_NAME.
        String url;
        if (AppConstants.IS_LOCAL_SERVER_ALIVE) {

            url = "http://" + PreferenceManager.getInstance(this).getLocalIPAddress();
        } else
            url = PreferenceManager.getInstance(this).getPublicHostname();

        Request request = null;
        OkHttpClient client = new OkHttpClient();
        try {
            // HttpUrl.parse returns null for an unparsable base, so newBuilder throws the
            // NullPointerException caught below.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(url + "/getcamrstpstream").newBuilder();

            urlBuilder.addQueryParameter("id", camId);
            // The d=1 parameter is sent with every fetch, next to the camera id.
            urlBuilder.addQueryParameter("d", "1");
            String url1 = urlBuilder.build().toString();
            AndroidAppUtils.showLog("fetchCamRstpURL", "url :" + url1);
            // No method is set, so OkHttp sends a GET.
            request = new Request.Builder()
                    .url(url1)
                    .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                    .build();
            AndroidAppUtils.showLog("fetchCamRstpURL", "request url: " + request.toString());
        } catch (NullPointerException e) {
            AndroidAppUtils.showLog("fetchCamRstpURL", "fetchCamRstpURL" + e.getMessage());
            AndroidAppUtils.showToast(mActivity, getString(R.string.error));
            // No request could be built, so none is sent.
            return;
        }

        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                AndroidAppUtils.showLog("fetchCamRstpURL", "request failed from fetch cam id");
                // Network failures show the retry dialog on the UI thread, and only while the
                // activity is marked active.
                if (AppConstants.IS_CAM_VIDEO_ACTIVE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            retryDialog(camId);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String res = "";

                res = response.body().string();
                AndroidAppUtils.showLog("fetchCamRstpURL" + "onResponse", "response: ");
                // Any "error" substring in the body counts as a failure. The retry dialog opens
                // only while the activity is still marked active, because onDestroy clears the
                // flag. A body that is not JSON or has no "url" key also leads to the retry
                // dialog, on the same condition.
                if (res.contains("error") && AppConstants.IS_CAM_VIDEO_ACTIVE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            retryDialog(camId);
                        }
                    });
                } else {
                    try {
                        AndroidAppUtils.showLog("fetchCamRstpURL", "getting video url");
                        // The url value goes to updateVideoUrl, which starts the player two
                        // seconds later on the main thread.
                        JSONObject jsonObject = new JSONObject(res);
                        String videoUrl = jsonObject.getString("url");
                        updateVideoUrl(videoUrl);
                        // string() has already read the whole body before this close.
                        response.body().close();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (AppConstants.IS_CAM_VIDEO_ACTIVE) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    retryDialog(camId);
                                }
                            });
                        }

                    }
                }
            }

        });
    }

    /**
     * Offers to fetch the stream again or to leave. OK shows a new progress dialog with its own
     * ten-second check and repeats the fetch; Cancel finishes the activity. It is called on the UI
     * thread from the fetch callbacks and from r.
     */
    public void retryDialog(final String camId){
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(mActivity, R.style.OtpAlertDialogios);
        final ViewGroup viewGroup = mActivity.findViewById(android.R.id.content);

        final View dialogView = LayoutInflater.from(mActivity.getBaseContext()).inflate(R.layout.video_retry_dialog, viewGroup, false);

        dialogView.findViewById(R.id.otp_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                createDialog();
                fetchCamRstpURL(camId);
            }
        });
        View otp_cancel =  dialogView.findViewById(R.id.otp_cancel);

        otp_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                finish();
            }
        });

        alertDialogBuilder.setView(dialogView);
        // Overwrites alertDialog, so an OTP dialog still open is no longer held by the field.
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Moves the address to the main thread, since the fetch reply arrives on an OkHttp thread and
     * initializePlayer touches views; the 2000 ms delay postpones playback by two seconds.
     */
    public void updateVideoUrl(final String msg){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                initializePlayer(msg);
            }
        },2000);

    }
    /**
     * Asks the server to open the camera's audio channel. A body containing success marks the call
     * open and starts recording through sendAudio; one containing error asks DoorBellUtil to close
     * the channel again. Network failures are only logged.
     */
    private void openHAGAudio(final String camId) {
        String url;
        if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
            // The preferences are read through LaunchScreen.mActivity rather than this activity.
            url = "http://" + PreferenceManager.getInstance(LaunchScreen.mActivity).getLocalIPAddress();
        } else
            url = AppConstants.HOST_NAME;
        OkHttpClient client = new OkHttpClient();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url + "/opencamaudio").newBuilder();

        String url1 = urlBuilder.build().toString();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", camId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        Request request = new Request.Builder()
                .url(url1)
                .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                .post(body)
                .build();

        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                AndroidAppUtils.showLog(" openHAGAudio", " failure" + e.getMessage());

            }

            @Override
            public void onResponse(Response response) throws IOException {
                String res = "";
                res = response.body().string();


                if (res.contains("success")) {
                    AndroidAppUtils.showLog(" openHAGAudio", "success opencam audio");
                    AppConstants.IS_CAM_OPEN = true;

                    // Runs on the OkHttp callback thread.
                    sendAudio(camId);
                }
                if (res.contains("error")) {
                    AndroidAppUtils.showLog(" openHAGAudio", "error in opencam audio");

                    DoorBellUtil.closeHAGAudio(camId, mAudiomanager);
                }

            }

        });
    }

    /**
     * Creates the audio manager with mHandler, tags it with mCamId rather than the camId argument,
     * starts recording and locks the orientation; the close branch of the call button unlocks it.
     */
    private void sendAudio(String camId) {
        mAudiomanager = AudioManagerApp.newInstance(mHandler);
        mAudiomanager.mAudioCam = mCamId;
        mAudiomanager.startRecording();
        AndroidAppUtils.showLog(TAG, "created mAudiomanager");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * The null check turns a second call into a no-op, and the null pDialog also makes a pending
     * run of r do nothing.
     */
    public void dismissDialog() {
        AndroidAppUtils.showLog(TAG, " dismissDialog");
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Timeout that createDialog schedules ten seconds after showing the dialog. It offers a retry
     * only when the buffering dialog is still showing and a LibVLC instance exists, that is, the
     * player was created yet the dialog is still up; while the address is still being fetched it
     * does nothing.
     */
    final Runnable r = new Runnable() {
        public void run() {
            if (pDialog != null) {

                if (pDialog.isShowing() && libvlc != null) {
                    dismissDialog();
                    retryDialog(mCamId);

                }
            }
        }
    };

    /**
     * A long press on a direction button marks a continuous move and reuses onClick to send it;
     * returning true consumes the long press so no separate click follows.
     */
    @Override
    public boolean onLongClick(View v) {
        mStartCalled = true;
        onClick(v);

        return true;
    }

    /**
     * Forwards the event to the view so its click and long-click detection still run; on lifting
     * the finger after a long press it sends the stop and clears the flag. Returning true means
     * the view gets events only through this call.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        v.onTouchEvent(event);

        if ((event.getAction() == MotionEvent.ACTION_UP) &&
                mStartCalled) {
            stopmoveipcam();
            mStartCalled = false;
        }
        return true;
    }

    /**
     * When libVLC's surfaces exist, the size is recomputed from the display. setSize changes
     * mVideoHeight, so libVLC gets the reduced height, e.g. a 1080 by 2400 portrait display gives
     * a window size of 1080 by 1200.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
        Log.i(TAG, "vlcVout onSurfacesCreated " + vlcVout + mVideoWidth + "height" + mVideoHeight);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mVideoWidth = dm.widthPixels;
        mVideoHeight = dm.heightPixels;
        setSize(mVideoWidth, mVideoHeight);

        vlcVout.setWindowSize(mVideoWidth, mVideoHeight);
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
        // Losing the surface releases the whole player; a new one is built only by the next
        // initializePlayer.
        releasePlayer();
    }

    /**
     * Created with this instance during field initialisation, before onCreate; initializePlayer
     * attaches it to each new player.
     */
    private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(this);

    /**
     * Layout changes reported by libVLC are ignored; sizing comes only from setSize.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

    }
}
