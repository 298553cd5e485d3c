/*
 * Exercises each kind of device row on the room screen against the mock hub: switches, the dimmer,
 * fan and air-conditioner sliders, a mode icon, a colour swatch with its picker, a lock's visitor
 * code, a device's history and a TV remote. RoomDetailsTest supplies the room JSON, the room
 * intent, row lookup by name, and the slider and picker gestures, so these tests depend on that
 * fixture's device names and ids. Each test opens the room through openRoom, performs one gesture
 * at a time, and checks the exact query or JSON body that gesture sends.
 */
package com.selronix.smartcontrol.view;

import static com.selronix.smartcontrol.view.RoomDetailsTest.extras;
import static com.selronix.smartcontrol.view.RoomDetailsTest.pick;
import static com.selronix.smartcontrol.view.RoomDetailsTest.query;
import static com.selronix.smartcontrol.view.RoomDetailsTest.release;
import static com.selronix.smartcontrol.view.RoomDetailsTest.row;
import static com.selronix.smartcontrol.view.RoomDetailsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.Switch;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronix.smartcontrol.HubTest;
import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.utils.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceRowsTest extends HubTest {

    @Before
    public void localHub() {
        AppConstants.IS_LOCAL_SERVER_ALIVE = true;
        // This flag is static on the room screen and persists across tests, so it is reset for
        // each one.
        RoomDetailsActivity.isNeedToParse = true;
    }

    /** The room screen (RoomDetailsTest.ROOM) once its device rows show. */
    private RoomDetailsActivity openRoom() throws Exception {
        stream("/getroomdetailsstream", RoomDetailsTest.ROOM);
        RoomDetailsActivity room = Robolectric.buildActivity(RoomDetailsActivity.class, RoomDetailsTest.roomRow(context)).setup().get();
        // Once the nested room row is found, the stream has been parsed and the rows have been
        // laid out.
        waitFor("rows", () -> row(room, "I Kids Room") != null);
        return room;
    }

    private static Switch toggle(Activity room, String name) {
        return row(room, name).findViewById(R.id.device_state_switch);
    }

    /**
     * Taps the row body rather than its switch, and returns the intent of the screen it started,
     * or null if none was started.
     */
    private Intent tap(Activity room, String name) {
        row(room, name).findViewById(R.id.main_rl).performClick();
        return shadowOf(room).getNextStartedActivity();
    }

    @Test
    public void deviceRowsSwitchDimSetFanAndAcSpeedPressModeAndOpenANestedRoom() throws Exception {
        answer("/triggerbinaryswitch", "success");
        answer("/triggerstep", "success");
        answer("/triggerspeed", "success");
        RoomDetailsActivity room = openRoom();
        // The query carries the flipped value, false, for device 101 at index 1.
        toggle(room, "A Light").performClick();
        assertEquals("did=101&didx=1&state=false", query(request("/triggerbinaryswitch")));
        // A release at 10_000 is expected to land at the top of the range: step 254 is sent and
        // the label reads 100 %.
        release(row(room, "B Lamp").findViewById(R.id.brightness_seekbar), 10_000);
        assertEquals("{\"did\":\"102\",\"didx\":\"2\",\"state\":\"254\"}", request("/triggerstep").getBody().readUtf8());
        assertEquals("100 %", text(row(room, "B Lamp"), R.id.device_percent_tv));
        // The fan slider's top sends speed 3, shown as High, and a release at 0 sends speed 1,
        // shown as Low. Both bodies name the category fan.
        release(row(room, "E Fan").findViewById(R.id.fan_seekbar), 10_000);
        assertEquals("{\"did\":\"105\",\"didx\":\"2\",\"cat\":\"fan\",\"speed\":\"3\"}", request("/triggerspeed").getBody().readUtf8());
        assertEquals("High", text(row(room, "E Fan"), R.id.remotetype_percent_tv));
        release(row(room, "E Fan").findViewById(R.id.fan_seekbar), 0);
        assertEquals("{\"did\":\"105\",\"didx\":\"2\",\"cat\":\"fan\",\"speed\":\"1\"}", request("/triggerspeed").getBody().readUtf8());
        assertEquals("Low", text(row(room, "E Fan"), R.id.remotetype_percent_tv));
        // The top of the air-conditioner slider sends speed 30 under category ac.
        release(row(room, "D Aircon").findViewById(R.id.ac_seekbar), 10_000);
        assertEquals("{\"did\":\"104\",\"didx\":\"1\",\"cat\":\"ac\",\"speed\":\"30\"}", request("/triggerspeed").getBody().readUtf8());
        // The mode icon goes through the binary switch path with state on, not through a step.
        row(room, "F Mode").findViewById(R.id.modeIcon).performClick();
        assertEquals("did=106&didx=1&state=on", query(request("/triggerbinaryswitch")));
        // A nested room row opens another room screen, and that screen's stream asks for its own
        // id, 2.
        Intent nested = tap(room, "I Kids Room");
        assertEquals("RoomDetailsActivity:I Kids Room|2", extras(nested, "title", "room_id"));
        Robolectric.buildActivity(RoomDetailsActivity.class, nested).setup();
        assertEquals("id=2", query(request("/getroomdetailsstream")));
    }

    @Test
    public void binaryToggleSendsTheFlippedValueAndKeepsIt() throws Exception {
        answer("/triggerbinaryswitch", "success");
        RoomDetailsActivity room = openRoom();
        // The aircon switch alternates between Off and Cool. The second tap sends Cool back, which
        // shows the row keeps the value it last sent.
        toggle(room, "D Aircon").performClick();
        assertEquals("did=104&didx=1&state=Off", query(request("/triggerbinaryswitch")));
        toggle(room, "D Aircon").performClick();
        assertEquals("did=104&didx=1&state=Cool", query(request("/triggerbinaryswitch")));
        // The fan row's flipped value is true.
        toggle(room, "E Fan").performClick();
        assertEquals("did=105&didx=2&state=true", query(request("/triggerbinaryswitch")));
        toggle(room, "G TV").performClick(); // a value the switch does not know: on, as it shows off
        assertEquals("did=107&didx=5&state=on", query(request("/triggerbinaryswitch")));
    }

    @Test
    public void colourSwatchOpensThePickerWhichSendsBrightnessThenHueAndSaturation() throws Exception {
        answer("/triggerstep", "success");
        RoomDetailsActivity room = openRoom();
        // The swatch opens the picker with the bulb's id 103, brightness 50 and colour rgb(63,
        // 128, 63), and with the device-type flag set to true.
        row(room, "C Bulb").findViewById(R.id.color_view).performClick();
        Intent intent = shadowOf(room).getNextStartedActivity();
        assertEquals("ColorPickerActivity:C Bulb|103|true|50|" + Color.rgb(63, 128, 63),
                extras(intent, "title", "id", "isdevicetype17", "brightness", "color_code"));
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, intent).setup().get();
        assertEquals("C Bulb|50 %", text(picker, R.id.toolbar_title) + "|" + text(picker, R.id.brightness_percent));
        // A release at -100 is expected to give 0: a step of 0 on index 1, and 0 % on screen.
        release(picker.findViewById(R.id.brightness_seekbar), -100);
        assertEquals("{\"did\":\"103\",\"didx\":\"1\",\"state\":\"0\"}", request("/triggerstep").getBody().readUtf8());
        assertEquals("0 %", text(picker, R.id.brightness_percent));
        // One pick sends two steps in order, index 3 and then index 4, while brightness went to
        // index 1.
        pick(picker.findViewById(R.id.hslcolorPicker), 0, 1);
        assertEquals("{\"did\":\"103\",\"didx\":\"3\",\"state\":\"63\"}", request("/triggerstep").getBody().readUtf8());
        assertEquals("{\"did\":\"103\",\"didx\":\"4\",\"state\":\"255\"}", request("/triggerstep").getBody().readUtf8());
    }

    @Test
    public void lockRowCreatesAVisitorCodeAndSharesIt() throws Exception {
        answer("/createigloohomelockcode", "{\"code\":\"482913\",\"template\":\"Hi Sam, your access code for the H Lock is \"}");
        RoomDetailsActivity room = openRoom();
        row(room, "H Lock").findViewById(R.id.lockIcon).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        // OK with an empty name shows the empty-name toast. The body checked next proves that no
        // code request was sent for the empty name.
        nameDialog.findViewById(R.id.otp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.otp_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) nameDialog.findViewById(R.id.otp_name)).setText("Sam");
        nameDialog.findViewById(R.id.otp_ok).performClick();
        assertEquals("{\"did\":\"108\",\"name\":\"Sam\"}", request("/createigloohomelockcode").getBody().readUtf8());
        assertFalse(nameDialog.isShowing());
        // The share dialog is a new AlertDialog that appears after the hub answers. Waiting for
        // the latest dialog to change keeps the test from reading the closed name dialog.
        waitFor("share dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != nameDialog);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the bare code, and the shared text appends that code to the hub's
        // template.
        assertEquals("482913", text(share.getWindow().getDecorView(), R.id.title));
        share.findViewById(R.id.dialogButtonOK).performClick();
        // OK starts a chooser wrapping a plain send intent.
        Intent chooser = shadowOf(room).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + "|Hi Sam, your access code for the H Lock is 482913",
                send.getAction() + "|" + send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deviceRowOpensItsHistoryWhichReloadsForAPickedDate() throws Exception {
        answer("/getrecentactivities", "{\"activities\":{\"d\":[{\"id\":\"1\",\"raw_msg\":\"B Lamp dimmed\",\"human_time\":\"08:00\"},"
                + "{\"id\":\"2\",\"raw_msg\":\"B Lamp on\",\"human_time\":\"07:00\"}]}}");
        RoomDetailsActivity room = openRoom();
        // Tapping a row body opens its history with the title, device id and index.
        assertEquals("HistoryActivity:A Light|101|1", extras(tap(room, "A Light"), "title", "id", "didx"));
        Intent intent = tap(room, "B Lamp");
        assertEquals("HistoryActivity:B Lamp|102|2", extras(intent, "title", "id", "didx"));
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        // The first load asks for today's date in yyyyMMdd form, taken from the clock when the
        // test runs.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals("cat=devices&historydate=" + today + "&did=102&didx=2", query(request("/getrecentactivities")));
        ListView list = history.findViewById(R.id.history_lv);
        waitFor("history", () -> list.getCount() == 2);
        assertEquals("B Lamp History", text(history, R.id.toolbar_title));
        answer("/getrecentactivities", "{\"activities\":{\"d\":[{\"id\":\"3\",\"raw_msg\":\"B Lamp off\",\"human_time\":\"09:00\"}]}}");
        SwipeRefreshLayout refresh = history.findViewById(R.id.refresh_layout);
        // onRefresh is called directly instead of through a swipe, so the indicator is switched on
        // by hand; it must be off again once the reload has loaded.
        refresh.setRefreshing(true);
        history.onRefresh();
        request("/getrecentactivities");
        waitFor("the refreshed history", () -> list.getCount() == 1);
        assertFalse(refresh.isRefreshing());
        history.findViewById(R.id.toolbar_right_icon).performClick();
        ShadowActivity.IntentForResult dates = shadowOf(history).getNextStartedActivityForResult();
        assertEquals(HistoryDatesActivity.class.getName(), dates.intent.getComponent().getClassName());
        // The picked date comes back as a result holding the yyyyMMdd key and its label. The key
        // goes into the query, and the label heads the date text followed by the category.
        shadowOf(history).receiveResult(dates.intent, Activity.RESULT_OK,
                new Intent().putExtra("result", "20250102").putExtra("desc", "2 Jan"));
        assertEquals("cat=devices&historydate=20250102&did=102&didx=2", query(request("/getrecentactivities")));
        assertEquals("2 Jan > DEVICES", text(history, R.id.date_tv));
    }

    @Test
    public void tvRowOpensTheRemoteWithItsAppsAndSendsKeys() throws Exception {
        answer("/gettvappslist", "[{\"name\":\"YouTube\",\"command\":\"app_youtube\"},{\"name\":\"Netflix\",\"command\":\"app_netflix\"}]");
        answer("/triggertvrc", "success");
        RoomDetailsActivity room = openRoom();
        Intent intent = tap(room, "G TV");
        assertEquals("TvRemoteActivity:G TV|107|5", extras(intent, "title", "id", "didx"));
        // On start the remote asks for the TV's app list by device and index, and each key in the
        // grid then sends its command on the remote path.
        TvRemoteActivity remote = Robolectric.buildActivity(TvRemoteActivity.class, intent).setup().get();
        assertEquals("did=107&didx=5", query(request("/gettvappslist")));
        ListView apps = remote.findViewById(R.id.apps_lv);
        waitFor("apps", () -> apps.getCount() == 2);
        ((GridLayout) remote.findViewById(R.id.keys_gl)).getChildAt(4).performClick(); // "ok"
        assertEquals("did=107&didx=5&command=ok", query(request("/triggertvrc")));
    }
}
