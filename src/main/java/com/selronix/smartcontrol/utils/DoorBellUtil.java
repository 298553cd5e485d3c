/*
 * Turns a door-bell alert for a room into a phone notification, and keeps static camera, lock and
 * stream values for other screens to read. The constructor resets the static values and opens a
 * server-sent-event stream for the room. The first message that does not contain "error" goes
 * through parseResponse, which lists the cameras and posts a notification for each one that has a
 * type name, optionally with a fetched snapshot. The same message then goes through
 * parseDeviceResponse, which records a lock device id, and after that the stream is closed.
 * closeHAGAudio is a separate static call that stops local recording and asks the server to close
 * a camera's audio.
 */
package com.selronix.smartcontrol.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.here.oksse.OkSse;
import com.here.oksse.ServerSentEvent;
import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.model.CameraModel;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.view.CameraVideoActivity;
import com.selronix.smartcontrol.view.LaunchScreen;
import com.selronix.smartcontrol.view.RoomDetailsActivity;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorBellUtil {

    private final static String TAG = "DoorBellUtil";
    /**
     * Stream opened by getCamViewDetails; the listener closes it after handling the first
     * non-error message, so each instance reacts to one room payload at most.
     */
    private ServerSentEvent roomCamDetailsEvent;
    private final Context mCon;
    /**
     * Rebuilt from scratch on each parseResponse call, with one entry per key under "ip_camera",
     * whether or not that key has a "ui_object".
     */
    private final ArrayList<CameraModel> cameraList = new ArrayList<>();
    /**
     * Snapshot URL for the alert; parseResponse clears it after the first picture notification, so
     * any later camera in the same message gets a text-only notification.
     */
    private String mImageUrl = "";
    private String mRoomid = "";
    private String mRoomName = "";
    private String mAlert = "";
    /**
     * These statics are shared by all instances and read elsewhere; the constructor empties
     * VideoURL, mCamId and mLockidnoti but leaves mCamName and mType from any earlier alert.
     */
    public static String VideoURL = "";
    public static String mCamId;
    public static String mCamName;
    public static String mLockidnoti = "";

    public static String mType = "";

    /**
     * Static so callers can close audio without an instance; the request is asynchronous and the
     * method returns before the server answers.
     */
    public static void closeHAGAudio(final String camId, AudioManagerApp mAudioManagerApp) {
        String hostURL = "";
        // The local server address is used when it is reachable, otherwise the fixed host name;
        // preferences are read through LaunchScreen.mActivity rather than a passed context.
        if(AppConstants.IS_LOCAL_SERVER_ALIVE) {
            hostURL = "http://"+ PreferenceManager.getInstance(LaunchScreen.mActivity).getLocalIPAddress();
        }
        else
            hostURL = AppConstants.HOST_NAME;

        OkHttpClient client = new OkHttpClient();

        String url = HttpUrl.parse(hostURL + "/closecamaudio").newBuilder().build().toString();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject postJSONObject = new JSONObject();
        // Recording is stopped locally before the request is sent, so it stops even if the close
        // request then fails.
        if (mAudioManagerApp != null) {
            mAudioManagerApp.stopRecord();
        }
        try {
            postJSONObject.put("id", camId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody postBody = RequestBody.create(JSON, postJSONObject.toString());
        Request request = new Request.Builder()
                .url(url)
                .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                .post(postBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                AndroidAppUtils.showLog("closeHAGAudio", " request failed from fetch cam id");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String resp = response.body().string();
                // The two substring checks are independent, so a body holding both words logs both
                // lines; IS_CAM_OPEN is only cleared on "success".
                if (resp.contains("success")) {
                    AndroidAppUtils.showLog("closeHAGAudio", " success closecam audio");
                    AppConstants.IS_CAM_OPEN = false;
                }
                if (resp.contains("error"))
                    AndroidAppUtils.showLog("closeHAGAudio", " error in closecam audio");
            }
        });
    }

    /**
     * Starts the whole flow from the constructor, so creating an instance is enough to trigger a
     * notification once the stream answers.
     */
    public DoorBellUtil(String roomid, String mRoomName, Context context, String imgURL, String mAlert) {

        mImageUrl = imgURL;
        VideoURL = "";
        mCamId = "";
        mLockidnoti = "";
        // Only the part before the first underscore is used as the room id, e.g. "12_3" gives
        // "12"; an id without an underscore is used whole.
        String room_[] = roomid.split("_");
        AndroidAppUtils.showLog(TAG ,""+room_[0]);
        mCon = context;
        mRoomid = room_[0];
        this.mRoomName = mRoomName;
        this.mAlert = mAlert;
        getCamViewDetails(room_[0], context);
    }

    /**
     * Builds an okhttp3 request from a URL made with the older HttpUrl builder, then hands it to
     * OkSse; the listener below does all further work.
     */
    private void getCamViewDetails(String id, Context context) {
        AndroidAppUtils.showLog(TAG, "fetching room details room" + id);
        String hostURL = "";
        if(AppConstants.IS_LOCAL_SERVER_ALIVE) {
            hostURL = "http://"+ PreferenceManager.getInstance(context).getLocalIPAddress();
        }
        else
        hostURL = PreferenceManager.getInstance(context).getPublicHostname();
        okhttp3.Request request;
        try {
            // A host that HttpUrl cannot parse makes parse return null, so newBuilder throws
            // NullPointerException; this is caught, a toast is shown and no stream is opened.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(hostURL + "/getroomdetailsstream").newBuilder();
            urlBuilder.addQueryParameter("id", id);
            String url = urlBuilder.build().toString();
            request = new okhttp3.Request.Builder()
                    .url(url)
                    .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                    .build();
        } catch (NullPointerException | IllegalArgumentException e) {
            AndroidAppUtils.showLog(TAG, "getCamViewDetails" + e.getMessage());
            Toast.makeText(context, "error", Toast.LENGTH_LONG).show();
            return;
        }


        roomCamDetailsEvent = new OkSse().newServerSentEvent(request, new ServerSentEvent.Listener() {
            @Override
            public void onOpen(ServerSentEvent sse, okhttp3.Response response) {
                AndroidAppUtils.showLog(TAG, "connection open");
            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                AndroidAppUtils.showLog(TAG, "message received " + message);
                // An error message is only logged and the stream stays open, so a later good
                // message can still be handled.
                if (message.contains("error")) {
                    AndroidAppUtils.showLog(TAG, "message received error " + message);
                } else {
                    // The same message text is parsed twice, once for camera triggers and once for
                    // devices; a parse failure in the second step is only printed.
                    parseResponse(message);
                    try {
                        parseDeviceResponse(new JSONObject(message));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Closing here makes the first good message the only one handled.
                    roomCamDetailsEvent.close();
                }
            }

            @Override
            public void onComment(ServerSentEvent sse, String comment) {

            }

            // Returning false from both retry hooks means a dropped or failed stream is not
            // reopened.
            @Override
            public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                return false;
            }

            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, okhttp3.Response response) {
                return false;
            }

            @Override
            public void onClosed(ServerSentEvent sse) {
                AndroidAppUtils.showLog(TAG, "connection closed");
            }

            @Override
            public okhttp3.Request onPreRetry(ServerSentEvent sse, okhttp3.Request originalRequest) {
                return null;
            }
        });
    }

    /**
     * Asks the server for a camera's stream URL and stores it in the static VideoURL when the
     * reply parses.
     */
    private void fetchCamRstpURL(final String camId) {
        String hostURL = "";
        if(AppConstants.IS_LOCAL_SERVER_ALIVE) {
            hostURL = "http://"+ PreferenceManager.getInstance(LaunchScreen.mActivity).getLocalIPAddress();
        }
        else
        hostURL = PreferenceManager.getInstance(LaunchScreen.mActivity).getPublicHostname();
        OkHttpClient client = new OkHttpClient();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(hostURL + "/getcamrstpstream").newBuilder();
        urlBuilder.addQueryParameter("id", camId);
        urlBuilder.addQueryParameter("d", "1");
        String url = urlBuilder.build().toString();

        Request request = new Request.Builder()
                .url(url)
                .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                AndroidAppUtils.showLog(TAG, "request failed from fetch cam id");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String responseString = response.body().string();
                // Every reply containing "error" sends the same request again, and this repeats
                // until a non-error reply or a transport failure arrives.
                if (responseString.contains("error")) {
                    AndroidAppUtils.showLog(TAG, "response: " + responseString);
                    fetchCamRstpURL(camId);
                } else {
                    try {
                        JSONObject object = new JSONObject(responseString);
                        VideoURL = object.getString("url");
                        response.body().close();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Walks triggers.ip_camera; for each camera it copies name, id and type into a CameraModel and
     * the static fields, and posts a notification when a typename is present.
     */
    private void parseResponse(String message) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(message);
            if (jsonObject.has("triggers")) {
                final JSONObject triggers = jsonObject.getJSONObject("triggers");
                if (triggers.has("ip_camera")) {
                    AndroidAppUtils.showLog(TAG, "notifying camera adapter ");
                    // Clearing first keeps the list from growing across messages; the static
                    // values are overwritten instead, so the last camera processed wins.
                    if (cameraList.size() != 0) {
                        cameraList.clear();
                    }
                    JSONObject cameras = triggers.getJSONObject("ip_camera");
                    Iterator<String> cameraIterator = cameras.keys();
                    while (cameraIterator.hasNext()) {
                        CameraModel camera = new CameraModel();
                        String key = cameraIterator.next();
                        camera.setDidx(key);
                        JSONObject camera_obj = cameras.getJSONObject(key);
                        if (camera_obj.has("ui_object")) {
                            JSONObject ui_object = camera_obj.getJSONObject("ui_object");
                            if (ui_object.has("name")) {
                                camera.setName(ui_object.getString("name"));
                                mCamName = ui_object.getString("name");
                            }
                            if (ui_object.has("id")) {
                                mCamId = ui_object.getString("id");
                                camera.setId(ui_object.getString("id"));
                            }
                            // Only cameras with a typename produce a notification; those without
                            // one are still added to cameraList.
                            if (ui_object.has("typename")) {
                                camera.setType(ui_object.getString("typename"));
                                mType = ui_object.getString("typename");
                                AndroidAppUtils.showLog(TAG, "sending sendNotificationForRoom " + mType + "image url " + mImageUrl);

                                String imageData = "";

                                // With an empty URL, imageData stays "" and the notification is
                                // text only.
                                if (!TextUtils.isEmpty(mImageUrl)) {
                                    // The image URL serves a base64 data URI as text
                                    try (BufferedReader bis = new BufferedReader(new InputStreamReader(new URL(mImageUrl).openStream()))) {
                                        String line;
                                        while ((line = bis.readLine()) != null) {
                                            imageData += line;
                                        }
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                        AndroidAppUtils.showLog(TAG,
                                                "sending sendNotificationForRoom " + mImageUrl);
                                    }
                                }


                                // Only the JPEG data-URI prefix is removed; a different prefix
                                // would stay in the string and be passed to the Base64 decoder.
                                final String imageBase64 = imageData.replace("data:image/jpeg;base64,", "");
                                String name = "";

                                // The title is the alert with its on/off prefix and all periods
                                // removed, e.g. "Turning On, Front Door." gives "Front Door"; any
                                // other alert text goes through the Off branch.
                                if (mAlert.contains("Turning On,")) {
                                    name = mAlert
                                            .replace("Turning On, ", "")
                                            .replace(".", "");
                                } else {
                                    name = mAlert
                                            .replace("Turning Off, ", "")
                                            .replace(".", "");
                                }

                                Intent intent;
                                // HCONNECT-type cameras open the room screen; any other type opens
                                // the video screen with the snapshot URL as the "doorbell" extra.
                                if (mType.contains("HCONNECT")) {
                                    intent = new Intent(mCon, RoomDetailsActivity.class);
                                } else {
                                    intent = new Intent(mCon, CameraVideoActivity.class).putExtra("class", "doorbell_noti").putExtra("doorbell", mImageUrl);
                                }
                                intent.putExtra("room_id", mRoomid)
                                        .putExtra("title", name);
                                // FLAG_ONE_SHOT lets the intent fire once. FLAG_IMMUTABLE is
                                // required for PendingIntents on Android 12 and later. Each alert
                                // gets its own request code, so it keeps its own extras.
                                PendingIntent c_intent = PendingIntent.getActivity(mCon, (int) System.currentTimeMillis() /* Request code */, intent,
                                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                                NotificationManager notificationManager = (NotificationManager) mCon.getSystemService(Context.NOTIFICATION_SERVICE);

                                String channelId = mCon.getString(R.string.default_notification_channel_id);
                                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                                androidx.core.app.NotificationCompat.Builder notificationBuilder;
                                notificationBuilder = new androidx.core.app.NotificationCompat.Builder(mCon, channelId)
                                        .setSmallIcon(R.drawable.notif)
                                        .setContentTitle(mCon.getString(R.string.app_name))
                                        .setContentText(mAlert)
                                        .setAutoCancel(true).setSound(defaultSoundUri)
                                        .setContentIntent(c_intent);

                                // Picture notifications share id 10001, so a newer one replaces
                                // the previous one; text-only ones get a time-based id and stack.
                                int id = -1;
                                if (!TextUtils.isEmpty(mImageUrl)) {

                                    byte[] imageBytes = Base64.decode(imageBase64, Base64.DEFAULT);
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                    androidx.core.app.NotificationCompat.BigPictureStyle style = new androidx.core.app.NotificationCompat.BigPictureStyle();
                                    style.bigPicture(bitmap).build();
                                    notificationBuilder.setSmallIcon(R.drawable.notif)
                                            .setLargeIcon(bitmap)
                                            .setStyle(style);
                                    id = 10001;
                                    // Clearing the URL here is what makes later cameras in this
                                    // loop skip the network read and the picture style.
                                    mImageUrl = "";

                                }

                                // Since android Oreo notification channel is needed.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // Creating a channel whose id already exists does not add a
                                    // second channel, so calling this on every notification is
                                    // harmless.
                                    NotificationChannel channel = new NotificationChannel(channelId,
                                            "Channel human readable title",
                                            NotificationManager.IMPORTANCE_DEFAULT);
                                    notificationManager.createNotificationChannel(channel);
                                }

                                if (id == -1) {
                                    // The cast keeps only the low 32 bits of the time, which can
                                    // be negative but still changes from one millisecond to the
                                    // next.
                                    id = (int) System.currentTimeMillis(); // NOTIFICATION ID
                                }
                                notificationManager.notify(id /* ID of notification */, notificationBuilder.build());

                            }
                        }
                        cameraList.add(camera);
                    }

                } else {
                    AndroidAppUtils.showLog(TAG, "skipping  camera id");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the key of the first device whose Data.Type is "lock", ignoring case; once
     * mLockidnoti holds a value, later locks are skipped.
     */
    private void parseDeviceResponse(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("devices")) {
            final JSONObject devices = jsonObject.getJSONObject("devices");
            Iterator<String> deviceIterator = devices.keys();
            while (deviceIterator.hasNext()) {
                String key = deviceIterator.next();
                AndroidAppUtils.showLog(TAG, "device key: " + key);
                JSONObject device_obj = devices.getJSONObject(key);

                AndroidAppUtils.showLog(TAG, "device key === " + device_obj.toString());
                if (device_obj.has("Data")) {

                    JSONObject jData = device_obj.getJSONObject("Data");
                    // A lock whose Data lacks "ID" sets mLockidnoti to empty, which leaves it open
                    // for a later lock in the same message to fill.
                    if (!jData.has("ID"))
                        key = "";
                    if (jData.has("Type")) {
                        String type = jData.getString("Type");
                        if (type.equalsIgnoreCase("lock")) {
                            if (TextUtils.isEmpty(mLockidnoti)) {
                                mLockidnoti = key;
                                AndroidAppUtils.showLog(TAG, "mLockidnoti: " + mLockidnoti);
                            }
                        }
                    }
                }

            }
        }
    }
}
