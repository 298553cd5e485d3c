/*
 * Feeds doorbell pushes to the messaging service and checks the notification it posts: its text,
 * the snapshot picture fetched from the mock hub, and the screen a tap on it opens. The service
 * looks up the room through the room details stream before it posts the notification. The first
 * test expects the camera video screen for a doorbell camera with a snapshot URL. The second
 * expects the room screen for a camera of another type with no snapshot. The local-hub flag is set
 * before the service is created, so its requests go to the base class's mock hub.
 */
package com.selronix.smartcontrol.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.selronix.smartcontrol.HubTest;
import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.view.CameraTest;
import com.selronix.smartcontrol.view.CameraVideoActivity;
import com.selronix.smartcontrol.view.RoomDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

public class DoorBellTest extends HubTest {

    private MessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void messagingService() {
        AppConstants.IS_LOCAL_SERVER_ALIVE = true;
        service = Robolectric.setupService(MessagingService.class);
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Packs the four fields a push carries into the data bundle and hands them straight to
     * onMessageReceived, the way a delivered message arrives.
     */
    private void push(String room, String roomName, String imgUrl, String alert) {
        Bundle data = new Bundle();
        data.putString("roomid", room);
        data.putString("roomname", roomName);
        data.putString("imgurl", imgUrl);
        data.putString("alert", alert);
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void doorbellPushPostsTheSnapshotAndOpensTheCameraVideoWithTheRoomsLock() throws Exception {
        // ENTRANCE holds camera cam1 and lock 301; the video screen opened later relies on both.
        stream("/getroomdetailsstream", CameraTest.ENTRANCE);
        answer("/snapshot", "data:image/jpeg;base64," + CameraTest.FRAME);
        answer("/getcamrstpstream", "{\"url\":\"rtsp://127.0.0.1:8554/cam1\"}");
        // The room id "3_on_off" is sent unchanged, and the stream request checked below shows
        // that only the part before the underscore, 3, reaches the hub.
        push("3_on_off", "Entrance", local() + "/snapshot?id=cam1", "Turning On, Front Door.");
        assertEquals("/getroomdetailsstream?id=3", request("/getroomdetailsstream").getPath());
        waitFor("the notification", () -> notifications.size() == 1);
        Notification first = notifications.getAllNotifications().get(0);
        assertEquals("Turning On, Front Door.", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The expected width of 64 matches FRAME, so the picture is the snapshot decoded from the
        // hub's data URL.
        assertEquals(64, ((Bitmap) first.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        Intent open = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(CameraVideoActivity.class.getName(), open.getComponent().getClassName());
        // The title is the alert text after the comma, without the full stop: "Turning On, Front
        // Door." gives "Front Door".
        assertEquals("doorbell_noti 3 Front Door", open.getStringExtra("class") + " " + open.getStringExtra("room_id") + " " + open.getStringExtra("title"));

        // Building the video screen from the saved intent shows that the intent is enough: the
        // screen asks for cam1's stream and shows the lock button for the room's lock.
        ActivityController<CameraVideoActivity> video = Robolectric.buildActivity(CameraVideoActivity.class, open).setup();
        assertEquals("/getcamrstpstream?id=cam1&d=1", request("/getcamrstpstream").getPath());
        assertEquals(View.VISIBLE, video.get().findViewById(R.id.lockvideo).getVisibility());
        video.destroy();

        // A second push for another room must leave the first notification's intent untouched, so
        // each notification keeps its own room and title.
        push("4", "Garage", local() + "/snapshot?id=cam1", "Turning On, Side Door.");
        // Comparing objects instead of the count lets the wait end whether the new alert replaced
        // the first one or was added beside it.
        waitFor("the second notification", () -> notifications.getAllNotifications().get(0) != first);
        Intent second = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("4 Side Door", second.getStringExtra("room_id") + " " + second.getStringExtra("title"));
        Intent again = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals("3 Front Door", again.getStringExtra("room_id") + " " + again.getStringExtra("title"));
    }

    @Test
    public void hconnectAlertWithoutSnapshotOpensTheRoom() throws Exception {
        stream("/getroomdetailsstream", CameraTest.ENTRANCE.replace("Doorbell Camera", "HCONNECT Bell"));
        // With an empty image URL, the expected notification carries no big picture.
        push("3", "Entrance", "", "Turning Off, Front Door.");
        waitFor("the notification", () -> notifications.size() == 1);
        Notification alert = notifications.getAllNotifications().get(0);
        assertNull(alert.extras.get(Notification.EXTRA_PICTURE));
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(RoomDetailsActivity.class.getName(), open.getComponent().getClassName());
        // This intent carries no class extra, so the joined string starts with "null".
        assertEquals("null 3 Front Door", open.getStringExtra("class") + " " + open.getStringExtra("room_id") + " " + open.getStringExtra("title"));
    }
}
