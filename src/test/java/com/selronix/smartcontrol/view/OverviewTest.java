package com.selronix.smartcontrol.view;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.selronix.smartcontrol.HubTest;
import com.selronix.smartcontrol.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OverviewTest extends HubTest {

    static final String ROOMS = "{\"greetingname\":\"Alex\",\"quick_button\":{"
            + "\"1_on_off\":{\"name\":\"Living Room\",\"curr_state\":\"true\",\"room\":\"1_on_off\",\"is_scene\":\"false\"},"
            + "\"10_scene\":{\"name\":\"Movie Night\",\"curr_state\":\"false\",\"room\":\"10_scene\",\"is_scene\":\"true\"}},"
            + "\"whoisin\":{\"m1\":{\"memberid\":\"m1\",\"firstname\":\"Alex\",\"lastname\":\"Morgan\",\"presence\":\"in\",\"lastupdated_human\":\"Today\"}}}";

    @Test
    public void overviewShowsGreetingRoomsScenesAndWhoIsInFromTheStream() throws Exception {
        answer("/getserveralive", "success");
        stream("/getroomsstream", ROOMS);
        LaunchScreen activity = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        ListView rooms = activity.findViewById(R.id.rooms_lv);
        waitFor("rooms", () -> rooms.getCount() == 1);
        assertEquals("Welcome Home Alex!", ((TextView) activity.findViewById(R.id.guest_name_tv)).getText().toString());
        ListView scenes = activity.findViewById(R.id.scene_lv);
        assertEquals("Movie Night", ((TextView) scenes.getChildAt(0).findViewById(R.id.room_name_tv)).getText().toString());
        assertEquals(1, ((ListView) activity.findViewById(R.id.who_is_in_lv)).getCount());
    }
}
