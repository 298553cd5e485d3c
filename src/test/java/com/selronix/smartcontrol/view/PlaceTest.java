package com.selronix.smartcontrol.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selronix.smartcontrol.HubTest;
import com.selronix.smartcontrol.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class PlaceTest extends HubTest {

    @Test
    public void placeTabDiscoversTheHubByBroadcastAndSavesThePickedOne() throws Exception {
        // The discovery task blocks its thread while the screen is open: give it its own thread
        // rather than the process-wide serial AsyncTask executor that other screens share.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task, "discovery");
            thread.setDaemon(true);
            thread.start();
        });
        // The test plays the hub on 127.0.0.1:5555, so that port must be free (no hub stand-in running).
        try (DatagramSocket hubSocket = new DatagramSocket(5555, InetAddress.getByName("127.0.0.1"))) {
            hubSocket.setSoTimeout(10_000);
            answer("/getserveralive", "success");
            stream("/getroomsstream");
            LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
            launch.findViewById(R.id.place_ll).performClick();
            MulticastBroadcast place = Robolectric.buildActivity(MulticastBroadcast.class,
                    shadowOf(launch).getNextStartedActivity()).setup().get();

            DatagramPacket discover = new DatagramPacket(new byte[64], 64);
            hubSocket.receive(discover);
            assertEquals("discover", new String(discover.getData(), 0, discover.getLength(), "US-ASCII"));
            byte[] reply = "{\"id\":\"SLXHUB7F3A21\",\"name\":\"Test Hub\"}".getBytes("US-ASCII");
            hubSocket.send(new DatagramPacket(reply, reply.length, discover.getSocketAddress()));

            ListView hubs = place.findViewById(R.id.date_lv);
            waitFor("the hub listed", () -> hubs.getChildAt(0) != null);
            View row = hubs.getChildAt(0);
            assertEquals("Test Hub (SLXHUB)", ((TextView) row.findViewById(R.id.tv_details)).getText().toString());
            assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.tv_details_ip)).getText().toString());
            // a second hub answers while the list is laid out anew: the list and its adapter still agree
            byte[] second = "{\"id\":\"SLXHUB9C0D44\",\"name\":\"Garage Hub\"}".getBytes("US-ASCII");
            hubSocket.send(new DatagramPacket(second, second.length, discover.getSocketAddress()));
            Thread.sleep(500);
            hubs.layout(hubs.getLeft(), hubs.getTop(), hubs.getRight(), hubs.getBottom() - 1);
            waitFor("both hubs listed", () -> hubs.getChildAt(1) != null);
            hubs.performItemClick(row, 0, 0);
            assertEquals("127.0.0.1:2000", prefs.getLocalIPAddress());
            assertTrue(place.isFinishing());
        }
    }
}
