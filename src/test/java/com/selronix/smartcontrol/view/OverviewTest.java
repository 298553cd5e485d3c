/*
 * Robolectric tests of the Overview tab's content and actions, using canned responses for the
 * hub's liveness probe and its rooms event stream. The ROOMS fixture, shared with
 * LaunchScreenTest, holds one quick button that is a room, one that is a scene, and one member who
 * is in. The tests check that rooms and scenes go into separate lists, that taps send
 * /triggerquickbutton with the button's room key and its new state, that the floor-plan icon opens
 * a web view on the local hub, and which host the stream is read from when the hub is missing or
 * its stream reports an error. The greeting shows which host is in use: "Welcome Home" for the
 * local hub, "Stay safe outside" for the remote one.
 */
package com.selronix.smartcontrol.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selronix.smartcontrol.HubTest;
import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.view.fragments.OverViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class OverviewTest extends HubTest {

    /**
     * Entries are split by is_scene: "1_on_off" ("false") is expected in rooms_lv and "10_scene"
     * ("true") in scene_lv. Each entry's curr_state decides which state a tap sends.
     */
    static final String ROOMS = "{\"greetingname\":\"Alex\",\"quick_button\":{"
            + "\"1_on_off\":{\"name\":\"Living Room\",\"curr_state\":\"true\",\"room\":\"1_on_off\",\"is_scene\":\"false\"},"
            + "\"10_scene\":{\"name\":\"Movie Night\",\"curr_state\":\"false\",\"room\":\"10_scene\",\"is_scene\":\"true\"}},"
            + "\"whoisin\":{\"m1\":{\"memberid\":\"m1\",\"firstname\":\"Alex\",\"lastname\":\"Morgan\",\"presence\":\"in\",\"lastupdated_human\":\"Today\"}}}";

    @Test
    public void overviewShowsGreetingRoomsScenesAndWhoIsInFromTheStream() throws Exception {
        answer("/getserveralive", "success");
        stream("/getroomsstream", ROOMS);
        LaunchScreen activity = LaunchScreenTest.start();
        ListView rooms = activity.findViewById(R.id.rooms_lv);
        // getCount counts adapter items, so this waits only for the data to arrive, not for rows
        // to be laid out.
        waitFor("rooms", () -> rooms.getCount() == 1);
        assertEquals("Welcome Home Alex!", ((TextView) activity.findViewById(R.id.guest_name_tv)).getText().toString());
        ListView scenes = activity.findViewById(R.id.scene_lv);
        assertEquals("Movie Night", ((TextView) scenes.getChildAt(0).findViewById(R.id.room_name_tv)).getText().toString());
        assertEquals(1, ((ListView) activity.findViewById(R.id.who_is_in_lv)).getCount());
    }

    /** Also the local hub's login cookie as the auth header (the rule's Cookie branch). */
    @Test
    public void roomSwitchAndSceneButtonsTriggerQuickButtons() throws Exception {
        // The local hub's login cookie, which the test expects to be sent back as the Cookie
        // header of the trigger request.
        CookieManager.getInstance().setCookie(local(), "AuthToken=hub-cookie");
        answer("/getserveralive", "success");
        answer("/triggerquickbutton", "success");
        stream("/getroomsstream", ROOMS);
        LaunchScreen activity = LaunchScreenTest.start();
        ListView rooms = activity.findViewById(R.id.rooms_lv);
        ListView scenes = activity.findViewById(R.id.scene_lv);
        // Waits on getChildCount, the rows actually laid out, because the next lines click views
        // inside those rows.
        waitFor("rooms and scenes", () -> rooms.getChildCount() == 1 && scenes.getChildCount() == 1);
        // The room's curr_state is "true", so the switch tap is expected to send state=off.
        rooms.getChildAt(0).findViewById(R.id.room_state_switch).performClick();
        RecordedRequest roomOff = request("/triggerquickbutton");
        assertEquals("/triggerquickbutton?room=1_on_off&state=off", roomOff.getPath());
        assertEquals("AuthToken=hub-cookie", roomOff.getHeader("Cookie"));
        // The scene's curr_state is "false", so its button sends state=on.
        scenes.getChildAt(0).findViewById(R.id.simpleImageButton).performClick();
        assertEquals("/triggerquickbutton?room=10_scene&state=on", request("/triggerquickbutton").getPath());
        // A long press on the scene name opens a confirmation dialog; its positive button sends
        // state=off for the same scene.
        scenes.getChildAt(0).findViewById(R.id.room_name_tv).performLongClick();
        AlertDialog stop = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("/triggerquickbutton?room=10_scene&state=off", request("/triggerquickbutton").getPath());
    }

    @Test
    public void blueprintIconOpensTheFloorPlanWhenLocal() throws Exception {
        answer("/getserveralive", "success");
        stream("/getroomsstream", ROOMS);
        // Stored as a path only; the expected URL is the local hub's address followed by this
        // path.
        prefs.setFloorAddresss("/floorplan?nonav=7");
        LaunchScreen activity = LaunchScreenTest.start();
        TextView greeting = activity.findViewById(R.id.guest_name_tv);
        waitFor("greeting", () -> greeting.getText().toString().equals("Welcome Home Alex!"));
        View blueprint = activity.findViewById(R.id.toolbar_right_icon);
        assertEquals(View.VISIBLE, blueprint.getVisibility());
        blueprint.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FloorPlanWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(local() + "/floorplan?nonav=7", intent.getStringExtra("url"));
        // The title extra is the greeting name from the stream, not the room name.
        assertEquals("Alex", intent.getStringExtra("title"));
        // Starting the floor-plan activity with the same intent checks that its WebView actually
        // loads the URL.
        FloorPlanWebViewActivity plan = Robolectric.buildActivity(FloorPlanWebViewActivity.class, intent).setup().get();
        assertEquals(local() + "/floorplan?nonav=7", shadowOf((WebView) plan.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** Also the probe's failure branch when signed in with a saved hostname: no login panel. */
    @Test
    public void withoutHubTheSignedInOverviewStreamsFromTheRemoteHost() throws Exception {
        // With no hub answering, a saved token and a public hostname pointing at the test server,
        // remote requests reach the same server the test reads from.
        LaunchScreenTest.noHub(prefs);
        prefs.setAmazonLoginStatus(true);
        prefs.setAuthToken("remote-token");
        prefs.setPublicHostname(local());
        stream("/getroomsstream", ROOMS);
        LaunchScreen activity = LaunchScreenTest.start();
        // The remote stream carries the token in the "hag-auth" header.
        assertEquals("remote-token", request("/getroomsstream").getHeader("hag-auth"));
        ListView rooms = activity.findViewById(R.id.rooms_lv);
        TextView greeting = activity.findViewById(R.id.guest_name_tv);
        waitFor("rooms", () -> rooms.getCount() == 1 && greeting.getText().toString().equals("Stay safe outside Alex!"));
        // A usable sign-in keeps the login panel hidden even though the probe failed.
        assertEquals(View.GONE, LaunchScreenTest.visibility(activity, R.id.amazon_login_view));
    }

    /** Back on the screen, the local stream answers an error, then (two seconds on) rooms: the Overview streams from the remote host instead. */
    @Test
    public void aLocalStreamErrorFallsBackToTheRemoteHostAndClosesTheLocalStream() throws Exception {
        prefs.setAuthToken("remote-token");
        // The "/remote" prefix keeps remote and local stream requests apart on the one test
        // server.
        prefs.setPublicHostname(local() + "/remote");
        answer("/getserveralive", "success");
        stream("/getroomsstream", ROOMS);
        stream("/remote/getroomsstream", ROOMS);
        // Repeats what start() does by hand so the controller stays available, both for
        // registering callbacks before setup and for pausing and resuming later.
        LaunchScreenTest.onOverviewTab();
        OverViewFragment.isNeedToParse = true;
        ActivityController<LaunchScreen> controller = Robolectric.buildActivity(LaunchScreen.class);
        AtomicInteger overviews = new AtomicInteger();
        // Registered before setup so the first Overview view is counted too; false limits the
        // count to fragments of this manager itself, not nested ones.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof OverViewFragment) overviews.incrementAndGet();
            }
        }, false);
        LaunchScreen activity = controller.setup().get();
        waitFor("the start probe's Overview", () -> overviews.get() == 2);
        // Looked up in the fragment shown now, since an earlier Overview's view is no longer
        // current.
        TextView greeting = LaunchScreenTest.shown(activity).getView().findViewById(R.id.guest_name_tv);
        waitFor("the local greeting", () -> greeting.getText().toString().equals("Welcome Home Alex!"));

        // The error event is 25 characters, so 1575 spaces pad it to 1600 bytes; throttled to 200
        // bytes every 250 ms, that makes eight chunks, so the "Old" rooms event arrives about 2
        // seconds after the error. Lines starting with ":" are event-stream comments, and the 1000
        // of them keep the stream open for several seconds more.
        String error = "data: {\"error\":\"error\"}\n\n";
        answers.put("/getroomsstream", new MockResponse().setHeader("Content-Type", "text/event-stream")
                .setBody(error + " ".repeat(1600 - error.length()) + "\ndata: " + ROOMS.replace("Alex", "Old") + "\n\n" + ": open\n".repeat(1000))
                .throttleBody(200, 250, TimeUnit.MILLISECONDS));
        // Pausing and resuming makes the screen read the local stream again, which now returns the
        // error response above.
        controller.pause().resume();
        waitFor("the remote greeting", () -> greeting.getText().toString().equals("Stay safe outside Alex!"));
        // Waiting 3 seconds goes past the 2-second point where the "Old" rooms would arrive; if
        // the local stream were still being read, the greeting would change from the remote one.
        long oldRoomsSent = System.currentTimeMillis() + 3000;
        waitFor("the local stream's rooms", () -> System.currentTimeMillis() > oldRoomsSent);
        assertEquals("Stay safe outside Alex!", greeting.getText().toString());
    }
}
