/*
 * Robolectric tests of the room screen and the two screens it opens: the room colour picker and
 * the room's automation details. Each test runs with the local-hub flag set and the activity's
 * statics reset in localHub(). It either opens the room through openRoom(), which serves the ROOM
 * stream and waits until the rows are laid out, or builds a screen directly from an intent. The
 * tests check request query strings, exact on-screen strings and intent extras. The helpers let
 * them compare several fields in one assertion: text() reads a view's text, row() finds a device
 * row by name, extras() flattens an intent, and release() and pick() send raw touches.
 */
package com.selronix.smartcontrol.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.selronix.smartcontrol.HubTest;
import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.utils.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

public class RoomDetailsTest extends HubTest {

    /** One room with a device of each kind the rows handle, two sensors and a camera. */
    static final String ROOM = ("{'name':'Living Room','roomstate':'true','roombri':'50','roomhue':'0','roomsat':'0',"
            + "'roomstats':{'lastupdated':'07:45 AM','duration':'2 hrs'},'triggers':{"
            + "'door_sensor':{'t1':{'typename':'Door Sensor','name':'Balcony Door','state':{'value':'Closed','lastupdated':'08:12'}}},"
            + "'temperature_sensor':{'t2':{'typename':'Temperature','name':'Climate','state':{'value':'21&deg;','lastupdated':'09:00'},"
            + "'state2':{'value':'45 %','lastupdated':'09:01'}}},"
            + "'ip_camera':{'c1':{'ui_object':{'name':'Porch','id':'cam1','typename':'IP Camera'}}}},'devices':{"
            + "'101':{'HagBinary':'true','Data':{'ID':'101','Name':'A Light'},'DeviceValues':{'1':{'Type':'1','Value':'true'}}},"
            + "'102':{'HagBinary':'false','Data':{'ID':'102','Name':'B Lamp'},'DeviceValues':{'2':{'Type':'18','Value':'127'}}},"
            + "'103':{'HagBinary':'false','Data':{'ID':'103','Name':'C Bulb'},'DeviceValues':{'1':{'Type':'17','Value':'50'},"
            + "'3':{'Type':'31','Value':'85'},'4':{'Type':'32','Value':'128'}}},"
            + "'104':{'HagBinary':'true','Data':{'ID':'104','Name':'D Aircon','RemoteType':'ac'},'DeviceValues':{'1':{'Type':'1','Value':'Cool','SpeedValue':'24'}}},"
            + "'105':{'HagBinary':'true','Data':{'ID':'105','Name':'E Fan','RemoteType':'fan'},'DeviceValues':{'2':{'Type':'45','Value':'false','SpeedValue':'1'}}},"
            + "'106':{'HagBinary':'true','Data':{'ID':'106','Name':'F Mode','RemoteType':'mode'},'DeviceValues':{'1':{'Type':'1','Value':'false'}}},"
            + "'107':{'HagBinary':'true','Data':{'ID':'107','Name':'G TV','MitvAddress':'127.0.0.1:6095'},'DeviceValues':{'5':{'Type':'1','Value':'standby'}}},"
            + "'108':{'HagBinary':'true','Data':{'ID':'108','Name':'H Lock','Type':'lock'},'DeviceValues':{'1':{'Type':'1','Value':'true'}}},"
            + "'hagroomaction2':{'HagBinary':'true','Data':{'ID':'hagroomaction2','Name':'I Kids Room','Type':'hagroomaction'},"
            + "'DeviceValues':{'1':{'Type':'1','Value':'false'}}}}}").replace('\'', '"');

    /**
     * Single quotes are swapped for double quotes to make valid JSON; d1's "on" map holds the two
     * devices the details screen is expected to list as two rows, both starting at 18:00.
     */
    static final String AUTOMATION = ("{'name':'Living Room','type':'room','enabled':'true',"
            + "'triggers':{'k1':{'name':'Balcony Door','type':'open','typename':'Door Sensor'}},'devices':{'d1':{'on':{"
            + "'a':{'name':'A Light','type':'on','typename':'Light'},'b':{'name':'B Lamp','type':'on','typename':'Dimmer'}},"
            + "'starttime':'18:00','endtime':'23:00'}}}").replace('\'', '"');

    @Before
    public void localHub() {
        // These flags are static and would carry over between tests, so each test starts from the
        // same values.
        AppConstants.IS_LOCAL_SERVER_ALIVE = true;
        RoomDetailsActivity.isNeedToParse = true;
        // Cleared so that the "108" asserted later can only have come from the current test's
        // stream.
        RoomDetailsActivity.mlockid = null;
    }

    /**
     * Kept as a field so a test can re-read screen.get() after a refresh instead of holding one
     * activity reference.
     */
    ActivityController<RoomDetailsActivity> screen;

    /** The room screen, once the stream's rows show. */
    RoomDetailsActivity openRoom() throws Exception {
        stream("/getroomdetailsstream", ROOM);
        screen = Robolectric.buildActivity(RoomDetailsActivity.class, roomRow(context)).setup();
        RoomDetailsActivity room = screen.get();
        ListView sensors = room.findViewById(R.id.trigger_lv);
        // Waits for the last device row, "I Kids Room", and for both sensor rows (door and
        // temperature); the camera trigger goes to its own list, not this one.
        waitFor("rows", () -> row(room, "I Kids Room") != null && sensors.getChildCount() == 2);
        return room;
    }

    /** The intent a room row of the Overview sends. */
    static Intent roomRow(Context context) {
        // The room id is "1_on_off", and the tests expect only the part before the underscore as
        // the id sent to the hub ("id=1"), while quick-button triggers use the full key.
        return new Intent(context, RoomDetailsActivity.class).putExtra("room_id", "1_on_off").putExtra("title", "Living Room");
    }

    /**
     * Only scans rows that are laid out, so it returns null for a name that is off screen or
     * missing, as well as before the stream arrives.
     */
    static View row(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.device_lv);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.device_name_tv))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Accepts an Activity or a View; any other type throws ClassCastException, and a view that is
     * not a TextView fails the cast.
     */
    static String text(Object in, int id) {
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * Builds "ShortName:v1|v2|…": replaceAll keeps the text after the last dot, and a missing
     * extra appears as "null". The picker intent, for example, gives
     * "RoomColorPickerActivity:Living Room|1|0|0|50".
     */
    static String extras(Intent intent, String... keys) {
        List<String> values = new ArrayList<>();
        for (String key : keys) {
            values.add(String.valueOf(intent.getExtras().get(key)));
        }
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + ":" + String.join("|", values);
    }

    static String query(RecordedRequest request) {
        // Returns the decoded query, or null if the URL has none.
        return request.getRequestUrl().query();
    }

    /** A finger put down and lifted on the seek bar at x (far left is 0, far right the max). */
    static void release(View bar, float x) {
        // Both events share one down time, with the lift 100 ms later, at the bar's vertical
        // middle; an x past the right edge, such as 10_000, is expected to give the bar's maximum.
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    /** A finger lifted beyond the picker's rim, right (dx 1: hue 0) or below (dy 1: hue 90), at full saturation. */
    static void pick(View picker, int dx, int dy) {
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, 10 pixels beyond the picker's edge in the direction dx or dy
        // gives.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                picker.getWidth() / 2f + dx * (picker.getWidth() + 10), picker.getHeight() / 2f + dy * (picker.getHeight() + 10), 0));
    }

    @Test
    public void roomScreenShowsTheRoomLiveChartsUsageSwitchesTheRoomAndRefreshes() throws Exception {
        answer("/getroomanalytics", "[{\"x\":1700000000000,\"y\":3},{\"x\":1700003600000,\"y\":5}]");
        answer("/triggerquickbutton", "success");
        RoomDetailsActivity room = openRoom();
        // The stream request uses the numeric room id.
        assertEquals("id=1", query(request("/getroomdetailsstream")));
        assertEquals("Living Room|last on 07:45 AM|2 hrs", text(room, R.id.screen_name_tv) + "|"
                + text(room, R.id.lastupdated_tv) + "|" + text(room, R.id.duration_tv));
        // Nine adapter items: the lock and the room-action entry count as device rows too.
        assertEquals(9, ((ListView) room.findViewById(R.id.device_lv)).getCount());
        ListView cameras = room.findViewById(R.id.ipcam_lv);
        waitFor("camera", () -> cameras.getCount() == 1);
        assertEquals("room=1", query(request("/getroomanalytics")));
        LineChart chart = room.findViewById(R.id.line_chart);
        waitFor("chart", () -> "Usage".equals(chart.getDescription().getText()));
        Switch roomSwitch = room.findViewById(R.id.room_state_switch);
        assertTrue(roomSwitch.isChecked());
        roomSwitch.performClick();
        // roomstate "true" left the switch checked, so the tap is expected to send off with the
        // full room key.
        assertEquals("room=1_on_off&state=off", query(request("/triggerquickbutton")));
        ((SwipeRefreshLayout) room.findViewById(R.id.refresh_layout)).setRefreshing(true); // as a pull leaves it
        // Called directly, after the spinner is set as a pull would leave it, to check that a
        // refresh opens the stream again.
        room.onRefresh();
        assertEquals("id=1", query(request("/getroomdetailsstream")));
        // Read from the controller again, so the check uses whatever activity the controller holds
        // after the refresh.
        LineChart refreshed = screen.get().findViewById(R.id.line_chart);
        waitFor("chart after the pull", () -> "Usage".equals(refreshed.getDescription().getText()));
    }

    @Test
    public void streamParsesDevicesByValueTypeAndSensorsShowExtraStatesOnlyWhenSent() throws Exception {
        RoomDetailsActivity room = openRoom();
        assertTrue(((Switch) row(room, "A Light").findViewById(R.id.device_state_switch)).isChecked());
        // The aircon's Value is "Cool", not "true", yet its switch is expected to be checked; the
        // fan's "false" leaves it unchecked.
        assertTrue(((Switch) row(room, "D Aircon").findViewById(R.id.device_state_switch)).isChecked());
        assertFalse(((Switch) row(room, "E Fan").findViewById(R.id.device_state_switch)).isChecked());
        SeekBar lamp = row(room, "B Lamp").findViewById(R.id.brightness_seekbar);
        // Value type 18 gives a 0 to 254 bar: 127 of 254 shows as 50 %, and no colour swatch
        // appears.
        assertEquals("254 127 50 %", lamp.getMax() + " " + lamp.getProgress() + " " + text(row(room, "B Lamp"), R.id.device_percent_tv));
        assertEquals(View.GONE, row(room, "B Lamp").findViewById(R.id.color_view).getVisibility());
        SeekBar bulb = row(room, "C Bulb").findViewById(R.id.brightness_seekbar);
        // Value type 17 gives a 0 to 100 bar, so 50 shows as 50 %; the swatch colour comes from
        // the type 31 and 32 values.
        assertEquals("100 50 50 %", bulb.getMax() + " " + bulb.getProgress() + " " + text(row(room, "C Bulb"), R.id.device_percent_tv));
        assertEquals(Color.rgb(63, 128, 63), ((ColorDrawable) row(room, "C Bulb").findViewById(R.id.color_view).getBackground()).getColor());
        // The aircon shows its SpeedValue 24 in degrees Celsius; the fan's SpeedValue 1 shows as
        // "Low".
        assertEquals("24\u2103 Low", text(row(room, "D Aircon"), R.id.remotetype_percent_tv) + " " + text(row(room, "E Fan"), R.id.remotetype_percent_tv));
        assertEquals(View.VISIBLE, row(room, "F Mode").findViewById(R.id.modeIcon).getVisibility());
        assertEquals(View.VISIBLE, row(room, "H Lock").findViewById(R.id.lockIcon).getVisibility());
        // A lock row shows the lock icon in place of the switch and records its device ID in the
        // static mlockid.
        assertEquals(View.GONE, row(room, "H Lock").findViewById(R.id.device_state_switch).getVisibility());
        assertEquals("108", RoomDetailsActivity.mlockid);
        ListView sensors = room.findViewById(R.id.trigger_lv);
        // The door sensor sends no state2, so that line stays hidden.
        assertEquals("Balcony Door Closed " + View.GONE, text(sensors.getChildAt(0), R.id.trigger_name) + " "
                + text(sensors.getChildAt(0), R.id.trigger_state) + " " + sensors.getChildAt(0).findViewById(R.id.trigger_state2).getVisibility());
        View climate = sensors.getChildAt(1);
        // The "&deg;" in the value is expected to display as the Celsius sign; state2 is shown
        // because it was sent, and state3 is not.
        assertEquals("21\u2103 45 % " + View.VISIBLE + " " + View.GONE, text(climate, R.id.trigger_state) + " " + text(climate, R.id.trigger_state2)
                + " " + climate.findViewById(R.id.trigger_state2).getVisibility() + " " + climate.findViewById(R.id.trigger_state3).getVisibility());
    }

    @Test
    public void roomColourIconOpensThePickerWhichSendsBrightnessTemperatureAndColour() throws Exception {
        answer("/triggerdimcontrol", "success");
        answer("/triggercolorcontrol", "success");
        // Opened without serving the room stream, so the picker must cope with having no
        // brightness yet and show 0 %.
        RoomDetailsActivity noData = Robolectric.buildActivity(RoomDetailsActivity.class, roomRow(context)).setup().get();
        noData.findViewById(R.id.color).performClick(); // before the room's stream has sent anything
        Intent early = shadowOf(noData).getNextStartedActivity();
        assertEquals("0 %", text(Robolectric.buildActivity(RoomColorPickerActivity.class, early).setup().get(), R.id.brightness_percent));
        RoomDetailsActivity room = openRoom();
        room.findViewById(R.id.color).performClick();
        Intent intent = shadowOf(room).getNextStartedActivity();
        // hue, sat and bri carry the room's roomhue, roomsat and roombri values as strings.
        assertEquals("RoomColorPickerActivity:Living Room|1|0|0|50", extras(intent, "title", "id", "hue", "sat", "bri"));
        RoomColorPickerActivity picker = Robolectric.buildActivity(RoomColorPickerActivity.class, intent).setup().get();
        assertEquals("50 %", text(picker, R.id.brightness_percent));
        // Released beyond the right edge, so brightness goes to 100, sent as "<room>-2-100".
        release(picker.findViewById(R.id.brightness_seekbar), 10_000);
        assertEquals("item=1_on_off-2-100", query(request("/triggerdimcontrol")));
        release(picker.findViewById(R.id.ct_seekbar), 10_000);
        assertEquals("item=1_on_off-ct-100", query(request("/triggercolorcontrol")));
        // A pick below the centre is 90 degrees; on the 0 to 254 hue scale that is 63.5, sent as
        // 63.
        pick(picker.findViewById(R.id.hslcolorPicker), 0, 1);
        assertEquals("item=1_on_off-hue-63", query(request("/triggercolorcontrol")));
        // the picker keeps the lightness of the room's grey (128/255), so saturation is 254/255 of full
        assertEquals("item=1_on_off-sat-253", query(request("/triggercolorcontrol")));

        // a room at hue 45 (64 degrees) in full saturation: a pick at 90 degrees changes the hue alone
        RoomColorPickerActivity coloured = Robolectric.buildActivity(RoomColorPickerActivity.class,
                new Intent(intent).putExtra("hue", "45").putExtra("sat", "254")).setup().get();
        // The same 90-degree pick on a room already at full saturation.
        pick(coloured.findViewById(R.id.hslcolorPicker), 0, 1);
        assertEquals("item=1_on_off-hue-63", query(request("/triggercolorcontrol")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the saturation step
        // Drains the remaining requests, waiting 500 ms each until none is left; any further
        // colour request means saturation was sent when it had not changed.
        for (RecordedRequest next; (next = hub.takeRequest(500, TimeUnit.MILLISECONDS)) != null; ) {
            assertNotEquals("/triggercolorcontrol", next.getRequestUrl().encodedPath());
        }
    }

    @Test
    public void configurationOpensRoomAutomationsWhichDisableEditAndDelete() throws Exception {
        answer("/getserveralive", "success");
        answer("/getroomautomation", AUTOMATION);
        answer("/enableRoom", "success");
        answer("/deleteRoom", "success");
        RoomDetailsActivity room = openRoom();
        room.findViewById(R.id.configuration_tv).performClick();
        Intent intent = shadowOf(room).getNextStartedActivity();
        // auto_id is the numeric room id, and auto_name is the room's name.
        assertEquals("AutomationDetails:1|Living Room", extras(intent, "auto_id", "auto_name"));
        AutomationDetails automation = Robolectric.buildActivity(AutomationDetails.class, intent).setup().get();
        assertEquals("id=1", query(request("/getroomautomation")));
        ListView devices = automation.findViewById(R.id.devices_lv);
        waitFor("devices", () -> devices.getChildCount() == 2);
        assertEquals("A Light|Start: 18:00", text(devices.getChildAt(0), R.id.detail_name_tv) + "|" + text(devices.getChildAt(0), R.id.detail_starttime_tv));
        assertEquals(1, ((ListView) automation.findViewById(R.id.triggers_lv)).getCount());
        // enabled "true" shows "Disable"; tapping it sends enabled=0, and the label is expected to
        // change once the hub answers.
        assertEquals("Disable", text(automation, R.id.disable_tv));
        automation.findViewById(R.id.disable_tv).performClick();
        assertEquals("roomid=1&enabled=0", query(request("/enableRoom")));
        waitFor("Enable label", () -> "Enable".equals(text(automation, R.id.disable_tv)));
        automation.findViewById(R.id.toolbar_right_icon).performClick();
        // The toolbar icon opens the local hub's event page for this room.
        assertEquals(local() + "/event?type=room&id=1&min=1", shadowOf(automation).getNextStartedActivity().getStringExtra("url"));
        automation.findViewById(R.id.delete_tv).performClick();
        // Delete sends the room id as a JSON body, not as a query string, and the screen is
        // expected to close once the hub answers.
        assertEquals("{\"roomid\":\"1\"}", request("/deleteRoom").getBody().readUtf8());
        waitFor("finish", automation::isFinishing);
    }

    @Test
    public void routineAutomationShowsItsScheduleInsteadOfTriggers() throws Exception {
        answer("/getserveralive", "success");
        // A Routine automation with enabled "false" (label "Enable") and three marked days, which
        // should read "Every Sun, Mon and Tue"; with an empty repeat_str, the repeat line is
        // expected to show the date_str value.
        answer("/getroomautomation", ("{'type':'Routine','enabled':'false','devices':{},'triggers':{'routine':{'period_str':'07:00 AM',"
                + "'repeat_str':'','date_str':'1 Jan 2025','dayofweek':{'sun':true,'mon':true,'tue':true,'wed':false,"
                + "'thu':false,'fri':false,'sat':false}}}}").replace('\'', '"'));
        AutomationDetails automation = Robolectric.buildActivity(AutomationDetails.class, new Intent(context, AutomationDetails.class)
                .putExtra("auto_id", "7").putExtra("auto_name", "Wake up")).setup().get();
        waitFor("schedule", () -> "Every Sun, Mon and Tue".equals(text(automation, R.id.routine_day_tv)));
        assertEquals("07:00 AM|1 Jan 2025|Enable", text(automation, R.id.routine_time_tv) + "|"
                + text(automation, R.id.routine_repeat_tv) + "|" + text(automation, R.id.disable_tv));
        // For a routine, the schedule block replaces the triggers list.
        assertEquals(View.GONE, automation.findViewById(R.id.triggers_lv).getVisibility());
        assertEquals(View.VISIBLE, automation.findViewById(R.id.routine_details_ll).getVisibility());
    }

}
