package com.selronix.smartcontrol.utils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the hub's push messages. A room alert (doorbell, motion) carries the room, its name,
 * the snapshot URL and the alert text; DoorBellUtil turns it into a notification.
 */
public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        AndroidAppUtils.showLog(TAG, "message received " + data);
        if (data == null || !data.containsKey("roomid")) {
            return;
        }
        new DoorBellUtil(data.get("roomid"), value(data, "roomname"), this, value(data, "imgurl"), value(data, "alert"));
    }

    private static String value(Map<String, String> data, String key) {
        String value = data.get(key);
        return value == null ? "" : value;
    }
}
