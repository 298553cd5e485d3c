/*
 * Runs the camera screens end to end against the mock hub: the Entrance room's camera row, the
 * live frame screen, the video screen with its buffering dialog, the pan buttons, two-way audio
 * and lock codes, and the recording history with its download. Each screen is built from the
 * intent the previous screen started, so the extras checked on each intent are what the next
 * screen gets. ENTRANCE and FRAME are public so the doorbell tests can reuse them. The @Before
 * step marks the local hub alive and resets the static camera and room state, so each test starts
 * from the same values.
 */
package com.selronix.smartcontrol.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selronix.smartcontrol.HubTest;
import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.utils.AppConstants;
import com.selronix.smartcontrol.utils.G711Test;
import com.selronix.smartcontrol.utils.LatestG711UCodec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class CameraTest extends HubTest {

    /** stubs/hub/frame.jpg, a 64x48 JPEG. */
    public static final String FRAME = "/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAAEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQH/"
            + "wAARCAAwAEADAREAAhEAAxEA/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAFRAAAgAAAAAAAAAAAAAAAAAAAAH/2gAMAwEAAgADAAA/AOuPPT8i"
            + "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAD/2Q==";
    /** The Entrance: a doorbell camera (didx 1, id cam1) and the front door lock (ID 301). */
    public static final String ENTRANCE = "{\"name\":\"Entrance\",\"roomstate\":\"false\",\"triggers\":{\"ip_camera\":{\"1\":{\"ui_object\":"
            + "{\"name\":\"Front Door Cam\",\"id\":\"cam1\",\"typename\":\"Doorbell Camera\"}}}},\"devices\":{\"301\":{\"HagBinary\":\"true\","
            + "\"Data\":{\"ID\":\"301\",\"Name\":\"Front Door Lock\",\"Type\":\"lock\"},\"DeviceValues\":{\"1\":{\"Type\":\"1\",\"Value\":\"true\"}}}}}";
    /**
     * Two date keys with matching titles in the same order, and two recordings listed for the
     * first date. The second key, 20240501, is what the reload after picking Yesterday must send.
     */
    static final String HISTORY = "{\"filterdates\":[\"20240502\",\"20240501\"],\"filterdatetitles\":[\"Today\",\"Yesterday\"],\"activities\":["
            + "{\"filename\":\"cam1_0930.mp4\",\"time\":\"09:30 AM\",\"imagedata\":\"data:image/jpeg;base64," + FRAME + "\"},"
            + "{\"filename\":\"cam1_0712.mp4\",\"time\":\"07:12 AM\",\"imagedata\":\"data:image/jpeg;base64," + FRAME + "\"}]}";

    @Before
    public void localHub() {
        AppConstants.IS_LOCAL_SERVER_ALIVE = true;
        AppConstants.IS_CAM_OPEN = false;
        // These fields are static and persist across tests in one process, so they are reset here.
        RoomDetailsActivity.mlockid = null;
        RoomDetailsActivity.isNeedToParse = true;
        // Analytics gets an empty array, and each pan and audio path gets a plain success, so
        // these side requests never get the 404 fallback.
        answer("/getroomanalytics", "[]");
        for (String path : new String[]{"/moveipcam", "/stopmoveipcam", "/opencamaudio", "/sendcamaudio", "/closecamaudio"}) {
            answer(path, "success");
        }
    }

    /** Opens the Entrance room screen once the room stream has filled its camera row. */
    private RoomDetailsActivity entrance() throws Exception {
        // The stream sends ENTRANCE and then stays open, as the room's live stream does.
        stream("/getroomdetailsstream", ENTRANCE);
        RoomDetailsActivity room = Robolectric.buildActivity(RoomDetailsActivity.class,
                new Intent(context, RoomDetailsActivity.class).putExtra("room_id", "3").putExtra("title", "Entrance")).setup().get();
        ListView cameras = room.findViewById(R.id.ipcam_lv);
        // The wait runs the main looper until the stream has been parsed and the list has laid out
        // its single cam1 row.
        waitFor("the camera row", () -> cameras.getChildCount() == 1);
        assertEquals("Front Door Cam", ((TextView) cameraRow(room).findViewById(R.id.camera_name_tv)).getText().toString());
        return room;
    }

    /**
     * The first child is the only row, because ENTRANCE has one camera.
     */
    private static View cameraRow(Activity room) {
        return ((ListView) room.findViewById(R.id.ipcam_lv)).getChildAt(0);
    }

    /** Taps the Entrance camera row and starts the camera video it opens; returns once its player plays. */
    private ActivityController<CameraVideoActivity> videoFromTheCameraRow() throws Exception {
        // The hub's answer supplies the RTSP URL the video screen hands to its player.
        answer("/getcamrstpstream", "{\"url\":\"rtsp://127.0.0.1:8554/cam1\"}");
        RoomDetailsActivity room = entrance();
        cameraRow(room).performClick();
        Intent open = shadowOf(room).getNextStartedActivity();
        assertEquals(CameraVideoActivity.class.getName(), open.getComponent().getClassName());
        // Each value comes from ENTRANCE or from the room intent: the camera's name and id, its
        // index 1 under ip_camera, room 3, and the caller tag.
        assertEquals("Front Door Cam cam1 1 3 room_activity", open.getStringExtra("came_name") + " " + open.getStringExtra("cam_id") + " "
                + open.getStringExtra("cam_didx") + " " + open.getStringExtra("room_id") + " " + open.getStringExtra("class"));
        ActivityController<CameraVideoActivity> video = Robolectric.buildActivity(CameraVideoActivity.class, open).setup();
        // The latest dialog is the buffering one shown as the screen starts. The wait below relies
        // on it closing once the player plays.
        ProgressDialog buffering = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(buffering.isShowing());
        assertEquals("/getcamrstpstream?id=cam1&d=1", request("/getcamrstpstream").getPath());
        waitFor("the player to play", () -> !buffering.isShowing());
        return video;
    }

    /**
     * One tap on the up button must send two requests in order: a move Up with speed 0 and
     * sensitivity 700, then a stop for the same camera.
     */
    private void assertPanUpThenStop(Activity screen) throws Exception {
        screen.findViewById(R.id.top).performClick();
        JSONObject move = new JSONObject(request("/moveipcam").getBody().readUtf8());
        assertEquals("cam1 Up 0 700", move.getString("id") + " " + move.getString("dir") + " " + move.getInt("speed") + " " + move.getInt("sensitivity"));
        assertEquals("{\"id\":\"cam1\"}", request("/stopmoveipcam").getBody().readUtf8());
    }

    @Test
    public void liveControlShowsTheCameraFramesAndPansIt() throws Exception {
        // The frame arrives as a data URL on an open event stream, and the screen decodes it into
        // the image view.
        stream("/getipcamstream", "data:image/jpeg;base64," + FRAME);
        RoomDetailsActivity room = entrance();
        // The live label inside the row opens the frame screen, while a click on the row itself
        // opens the video screen.
        cameraRow(room).findViewById(R.id.camera_live_tv).performClick();
        Intent live = shadowOf(room).getNextStartedActivity();
        assertEquals(CameraStreamActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("Front Door Cam cam1 1", live.getStringExtra("came_name") + " " + live.getStringExtra("cam_id") + " " + live.getStringExtra("cam_didx"));

        CameraStreamActivity screen = Robolectric.buildActivity(CameraStreamActivity.class, live).setup().get();
        // The frame stream is requested by camera id once the screen has been set up.
        assertEquals("/getipcamstream?id=cam1", request("/getipcamstream").getPath());
        ImageView picture = screen.findViewById(R.id.camera_img2);
        waitFor("a frame", () -> picture.getDrawable() != null);
        // A width of 64 shows that the decoded picture is FRAME.
        assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertEquals("Front Door Cam", ((TextView) screen.findViewById(R.id.settitle_tv)).getText().toString());
        assertPanUpThenStop(screen);
    }

    @Test
    public void cameraRowPlaysTheVideoAndPansTheCamera() throws Exception {
        ActivityController<CameraVideoActivity> video = videoFromTheCameraRow();
        CameraVideoActivity screen = video.get();
        assertEquals("Front Door Cam", ((TextView) screen.findViewById(R.id.settitle_tv)).getText().toString());
        // The arrow toggle must make the pan buttons visible before the up button is tapped.
        screen.findViewById(R.id.arrow).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.top).getVisibility());
        assertPanUpThenStop(screen);

        // leaving the app and coming back plays the video again
        video.pause().stop().restart().resume();
        // After coming back, the buffering dialog must show again and a second stream request must
        // reach the hub, instead of the first URL being replayed silently.
        ProgressDialog buffering = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(buffering.isShowing());
        assertEquals("/getcamrstpstream?id=cam1&d=1", request("/getcamrstpstream").getPath());
        waitFor("the player to play again", () -> !buffering.isShowing());
    }

    @Test
    public void cameraVideoWithNoHubAddressShowsAnError() {
        // With the local-hub flag cleared, the expected outcome is the generic error toast.
        AppConstants.IS_LOCAL_SERVER_ALIVE = false;
        Robolectric.buildActivity(CameraVideoActivity.class, new Intent(context, CameraVideoActivity.class)
                .putExtra("room_id", "3").putExtra("cam_id", "cam1")).setup();
        // Idling lets any work the screen posted during setup run before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraVideoTalksThroughTheCameraAndMakesALockCode() throws Exception {
        // Grants the audio permission and installs the fake microphone, so the call can record.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(G711Test.MICROPHONE);
        answer("/createigloohomelockcode", "{\"code\":\"482913\",\"template\":\"Hi Sam, your access code for the Front Door Lock is \"}");
        ActivityController<CameraVideoActivity> video = videoFromTheCameraRow();
        CameraVideoActivity screen = video.get();
        TextView status = screen.findViewById(R.id.txtStatus);
        // The first tap opens the call. The hub gets the open-audio request, then the status reads
        // Started and later End Call.
        screen.findViewById(R.id.iv_call).performClick();
        assertEquals("{\"id\":\"cam1\"}", request("/opencamaudio").getBody().readUtf8());
        waitFor("the call to start", () -> status.getText().toString().trim().equals("Started"));
        waitFor("the end-call button", () -> status.getText().toString().trim().equals("End Call"));
        RecordedRequest audio = request("/sendcamaudio");
        assertEquals("/sendcamaudio?id=cam1", audio.getPath());
        // Reads one 1600-sample chunk from the same fake microphone and encodes it the same way,
        // one byte per sample. Every 1600-sample read is identical, so these bytes must equal the
        // first upload.
        short[] heard = new short[1600];
        G711Test.MICROPHONE.readInShortArray(heard, 0, 1600, true);
        byte[] g711 = new byte[1600];
        new LatestG711UCodec().encode(heard, 1600, g711, 0);
        assertArrayEquals(g711, audio.getBody().readByteArray());

        // A second tap on the same button ends the call: a close request is sent, the status
        // returns to Start Call, and the shared camera-open flag is cleared.
        screen.findViewById(R.id.iv_call).performClick();
        assertEquals("{\"id\":\"cam1\"}", request("/closecamaudio").getBody().readUtf8());
        waitFor("the call to end", () -> status.getText().toString().equals("Start Call") && !AppConstants.IS_CAM_OPEN);

        View lock = screen.findViewById(R.id.lockvideo);
        assertEquals(View.VISIBLE, lock.getVisibility());
        // The lock button belongs to lock 301 from ENTRANCE; the code request must carry that id
        // together with the name typed in the dialog.
        lock.performClick();
        Dialog askName = ShadowDialog.getLatestDialog();
        ((EditText) askName.findViewById(R.id.otp_name)).setText("Sam");
        askName.findViewById(R.id.otp_ok).performClick();
        JSONObject code = new JSONObject(request("/createigloohomelockcode").getBody().readUtf8());
        assertEquals("301 Sam", code.getString("did") + " " + code.getString("name"));
        video.destroy();
    }

    @Test
    public void historyListsRecordingsByDateAndDownloadsOne() throws Exception {
        // This token must come back on the download as a cookie under the hag-auth key that the
        // base class sets.
        prefs.setAuthToken("tok-7");
        answer("/getipcamhistory", HISTORY);
        // The body is 12 + 12000 = 12012 bytes; waiting for the saved file to reach that length
        // shows the whole body was written.
        byte[] video = ("....ftypisom" + "0123456789".repeat(1200)).getBytes();
        // Written as a raw buffer, so the body bytes are served unchanged.
        answers.put("/getipcamvideo", new MockResponse().setBody(new Buffer().write(video)));
        CameraStreamActivity camera = Robolectric.buildActivity(CameraStreamActivity.class, new Intent(context, CameraStreamActivity.class)
                .putExtra("came_name", "Front Door Cam").putExtra("cam_id", "cam1").putExtra("cam_didx", "1")).setup().get();
        // The recent button on the frame screen opens the history for the same camera.
        camera.findViewById(R.id.recent_iv).performClick();
        Intent open = shadowOf(camera).getNextStartedActivity();
        assertEquals(IpCameraHistory.class.getName(), open.getComponent().getClassName());

        IpCameraHistory history = Robolectric.buildActivity(IpCameraHistory.class, open).setup().get();
        assertEquals("/getipcamhistory?id=cam1", request("/getipcamhistory").getPath());
        ListView recordings = history.findViewById(R.id.history_lv);
        // Two rows, one for each activity HISTORY lists under the first date.
        waitFor("the recordings", () -> recordings.getChildCount() == 2);
        TextView date = history.findViewById(R.id.date_tv);
        assertEquals("Today", date.getText().toString());
        // Each row's time view shows the time and the file name on two lines.
        assertEquals("09:30 AM\ncam1_0930.mp4", ((TextView) recordings.getChildAt(0).findViewById(R.id.time_tv)).getText().toString());

        history.findViewById(R.id.toolbar_right_icon).performClick();
        // The date picker is started for a result and is flagged as coming from the camera
        // history.
        ShadowActivity.IntentForResult pick = shadowOf(history).getNextStartedActivityForResult();
        assertTrue(pick.intent.getBooleanExtra("isFromIpCameraScreen", false));
        HistoryDatesActivity dates = Robolectric.buildActivity(HistoryDatesActivity.class, pick.intent).setup().get();
        ListView dateList = dates.findViewById(R.id.date_lv);
        waitFor("the dates", () -> dateList.getChildCount() == 2);
        // Picking the second row, Yesterday, finishes the picker. Its result is passed back by
        // hand, because the two screens were built separately.
        dateList.getChildAt(1).performClick();
        assertTrue(dates.isFinishing());
        shadowOf(history).receiveResult(pick.intent, shadowOf(dates).getResultCode(), shadowOf(dates).getResultIntent());
        // The reload adds date=20240501, the key that pairs with Yesterday in HISTORY.
        assertEquals("/getipcamhistory?id=cam1&date=20240501", request("/getipcamhistory").getPath());
        assertEquals("Yesterday", date.getText().toString());

        // Tapping row 1 asks for the second recording by its file name.
        recordings.performItemClick(recordings.getChildAt(1), 1, 1);
        RecordedRequest download = request("/getipcamvideo");
        assertEquals("/getipcamvideo?id=cam1&filename=cam1_0712.mp4", download.getPath());
        assertEquals("hag-auth=tok-7", download.getHeader("Cookie"));
        // The download is saved at this fixed path under the app's files directory. The bytes are
        // compared only after the file has reached the full length.
        File saved = new File(history.getFilesDir(), "HomeAGenius/Video.mp4");
        waitFor("the saved video", () -> saved.length() == video.length);
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
    }
}
