/*
 * Exercises the tabs of LaunchScreen and the activities they start, using mock HTTP hubs under
 * Robolectric. Replies are registered by path on the shared local hub through answer, or through
 * the answers map for custom MockResponses. Requests are read back with request or pathAfter, and
 * their path, query, header and body are checked. The remote fallback is covered in two ways: by a
 * /remote path prefix on the same server, stored as the public hostname, or by a second
 * MockWebServer from remoteHub. Results arrive off the test thread, so they are awaited with
 * waitFor rather than asserted at once.
 */
package com.selronix.smartcontrol.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronix.smartcontrol.HubTest;
import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.utils.AppConstants;
import com.selronix.smartcontrol.view.fragments.OverViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** The Automation, History and Settings tabs of LaunchScreen and the screens they open. */
public class TabsTest extends HubTest {

    /**
     * One automation each in rooms, scenes and routines, keyed by id. The enabled flag is a
     * string, and the scene's "false" is the one expected to show as Disabled.
     */
    static final String AUTOMATIONS = "{\"rooms\":{\"1\":{\"id\":\"1\",\"name\":\"Living Room\",\"enabled\":\"true\"}},"
            + "\"scenes\":{\"10\":{\"id\":\"10\",\"name\":\"Movie Night\",\"enabled\":\"false\"}},"
            + "\"routines\":{\"20\":{\"id\":\"20\",\"name\":\"Good Morning\",\"enabled\":\"true\"}}}";
    /**
     * Two activities for today. The first has mail fields and an HTML tag in raw_msg, the second
     * an HTML entity, so the list is expected to show rendered text: tags dropped and &deg; shown
     * as the degree sign.
     */
    static final String ACTIVITIES = "{\"activities\":{\"today\":[{\"id\":\"1\",\"raw_msg\":\"Front Door was <b>opened</b>\","
            + "\"human_time\":\"07:05 AM\",\"mail_email\":\"support@smarthome.example\",\"mail_subject\":\"Hub error\","
            + "\"mail_body\":\"<p>Zigbee stick lost</p>\"},{\"id\":\"2\",\"raw_msg\":\"Climate reads 21&deg;\",\"human_time\":\"09:00 AM\"}]}}";
    /**
     * History dates. Each id is a yyyyMMdd string, sent back as historydate when picked, and descr
     * is the label shown in the date line.
     */
    static final String DATES = "[{\"id\":\"20261217\",\"descr\":\"Today\"},{\"id\":\"20261216\",\"descr\":\"Yesterday\"}]";
    /**
     * TOKENS is a placeholder inside fcm_devicetokens. Tests replace it with the quoted device
     * push token to mark push as on, or with nothing to give an empty list and push off.
     */
    static final String SETTINGS = "{\"plan\":\"Home Plus\",\"plan_url\":\"/settings?min=1&page=plan\",\"version\":\"2.4.1\","
            + "\"speaker\":{\"greeting\":\"Alex\",\"volume\":\"40\"},\"fcm_devicetokens\":[TOKENS]}";

    @Test
    public void automationTabListsAutomationsAddsASceneAndOpensOne() throws Exception {
        answer("/getautomations", AUTOMATIONS);
        LaunchScreen activity = launch();
        // Tapping the tab and idling the looper shows the Automation fragment and starts its
        // fetch.
        activity.findViewById(R.id.automation_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rooms = activity.findViewById(R.id.auto_room_lv);
        ListView scenes = activity.findViewById(R.id.auto_scenes_lv);
        ListView routines = activity.findViewById(R.id.auto_routines_lv);
        // The child rows are read only after all three lists hold one entry, which means the reply
        // has been parsed and bound.
        waitFor("the automations", () -> rooms.getCount() == 1 && scenes.getCount() == 1 && routines.getCount() == 1);
        request("/getautomations");
        assertEquals("Living Room", text(rooms.getChildAt(0), R.id.automation_name_tv));
        assertEquals("Disabled", text(scenes.getChildAt(0), R.id.automation_state_tv));
        assertEquals("Good Morning", text(routines.getChildAt(0), R.id.automation_name_tv));

        // The toolbar's right icon is a static field of LaunchScreen. Its click opens a dialog,
        // which is searched for the row labelled Scene.
        LaunchScreen.toolbar_right_icon.performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Scene").performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), add.getComponent().getClassName());
        // The add page is the local hub address plus /event, with type=scene and min=1.
        assertEquals(local() + "/event?type=scene&min=1", add.getStringExtra("url"));
        // Building the started intent into a real WebViewActivity checks that the url extra is the
        // URL the web view actually loads.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, add).setup().get();
        assertEquals(local() + "/event?type=scene&min=1", shadowOf(page.<WebView>findViewById(R.id.webview)).getLastLoadedUrl());

        // Tapping a room row starts AutomationDetails with that row's id and name as extras.
        rooms.getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(AutomationDetails.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("auto_id"));
        assertEquals("Living Room", open.getStringExtra("auto_name"));
    }

    /** The local hub refuses (an error reply, then a failed status on a pull): the list comes from the remote host. */
    @Test
    public void automationTabFallsBackToTheRemoteHostAndEndsEachPull() throws Exception {
        // The remote host is the same mock server under a /remote prefix, so local and remote
        // requests both arrive on hub, in the order they were made.
        prefs.setAuthToken("remote-token");
        prefs.setPublicHostname(local() + "/remote");
        answer("/getautomations", "{\"error\":\"error\"}");
        answer("/remote/getautomations", AUTOMATIONS);
        LaunchScreen activity = launch();
        activity.findViewById(R.id.automation_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request right after the local /getautomations must be the remote one, which shows
        // the screen fell back.
        assertEquals("/remote/getautomations", pathAfter("/getautomations"));
        ListView rooms = activity.findViewById(R.id.auto_room_lv);
        waitFor("the automations", () -> rooms.getCount() == 1);

        // Kept so pull can call this fragment's refresh listener directly.
        Fragment automation = LaunchScreenTest.shown(activity);
        // A 500 status replaces the error body, to show that a failed status also falls back to
        // the remote host.
        answers.put("/getautomations", new MockResponse().setResponseCode(500));
        // The replace adds a second room with id 2 after the first. Two rows then prove the list
        // came from this pull's remote reply.
        answer("/remote/getautomations", AUTOMATIONS.replace("}},\"scenes", "},\"2\":{\"id\":\"2\",\"name\":\"Kids Room\"}},\"scenes"));
        pull(automation);
        assertEquals("/remote/getautomations", pathAfter("/getautomations"));
        waitFor("the pulled automations", () -> rooms.getCount() == 2);
        // The local connection is dropped after the request, so the call fails outright, and this
        // pull is expected to end with the try-again toast.
        answers.put("/getautomations", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        pull(automation);
        waitFor("the toast", () -> activity.getString(R.string.try_again).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void automationDetailsEnableTheHubRefusesToastsAndKeepsTheState() throws Exception {
        // The alive probe is answered with success, so the details screen works against the local
        // hub.
        answer("/getserveralive", "success");
        answer("/getroomautomation", "{\"name\":\"Kids Room\",\"type\":\"room\",\"enabled\":\"false\",\"triggers\":{},\"devices\":{}}");
        answer("/enableRoom", "{\"error\":\"error\"}");
        AutomationDetails details = Robolectric.buildActivity(AutomationDetails.class, new Intent(context, AutomationDetails.class)
                .putExtra("auto_id", "2").putExtra("auto_name", "Kids Room")).setup().get();
        // The id extra is sent as the id query parameter.
        assertEquals("2", request("/getroomautomation").getRequestUrl().queryParameter("id"));
        // An automation whose enabled value is "false" shows Enable on its toggle.
        waitFor("the automation", () -> "Enable".equals(text(details, R.id.disable_tv)));
        details.findViewById(R.id.disable_tv).performClick();
        // Enabling sends enabled=1. The hub's error body then brings the toast, and the label
        // stays Enable.
        assertEquals("1", request("/enableRoom").getRequestUrl().queryParameter("enabled"));
        waitFor("the toast", () -> details.getString(R.string.try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Enable", text(details, R.id.disable_tv));
    }

    /** A local hub that refuses the details, then one that fails its probe: both times the remote host is asked. */
    @Test
    public void automationDetailsFallsBackToTheRemoteHostWhenTheLocalHubFails() throws Exception {
        String automation = "{\"name\":\"Kids Room\",\"type\":\"room\",\"enabled\":\"false\",\"triggers\":{},\"devices\":{}}";
        // The remote hub answers first with the disabled automation and then, for the refresh,
        // with the same text where false became true.
        MockWebServer remote = remoteHub(automation, automation.replace("false", "true"));
        answer("/getserveralive", "success");
        answer("/getroomautomation", "{\"error\":\"error\"}");
        AutomationDetails details = Robolectric.buildActivity(AutomationDetails.class, new Intent(context, AutomationDetails.class)
                .putExtra("auto_id", "2").putExtra("auto_name", "Kids Room")).setup().get();
        request("/getroomautomation");
        RecordedRequest asked = remote.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("no request to the remote host", asked);
        // The remote request carries the token that remoteHub stored, in the hag-auth header.
        assertEquals("remote-token", asked.getHeader("hag-auth"));
        waitFor("the remote automation", () -> "Enable".equals(text(details, R.id.disable_tv)));

        // With the alive answer removed the probe no longer succeeds, so the refresh is expected
        // to go to the remote host.
        answers.remove("/getserveralive");
        SwipeRefreshLayout refresh = details.findViewById(R.id.refresh_layout);
        // The spinner is set by hand, as a real pull would set it, so the later assert checks that
        // the refresh turns it off.
        refresh.setRefreshing(true);
        details.onRefresh();
        assertEquals("/getroomautomation?id=2", remote.takeRequest(10, TimeUnit.SECONDS).getPath());
        // The refreshed automation is enabled, so the toggle reads Disable. The edit icon in the
        // toolbar is hidden as well.
        waitFor("the edit icon hidden and the refreshed automation", () -> "Disable".equals(text(details, R.id.disable_tv))
                && details.findViewById(R.id.toolbar_right_icon).getVisibility() == View.INVISIBLE);
        assertFalse(refresh.isRefreshing());
        remote.shutdown();
    }

    @Test
    public void historyTabListsTodaysSensorsFiltersByCategoryAndPicksADate() throws Exception {
        answer("/getrecentactivities", ACTIVITIES);
        answer("/gethistorydates", DATES);
        LaunchScreen activity = launch();
        activity.findViewById(R.id.history_ll).performClick();
        // Opening History asks for today's sensors: cat=sensors, and historydate set to today's
        // date in yyyyMMdd form.
        RecordedRequest today = request("/getrecentactivities");
        assertEquals("sensors", today.getRequestUrl().queryParameter("cat"));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), today.getRequestUrl().queryParameter("historydate"));
        ListView history = activity.findViewById(R.id.history_lv);
        waitFor("the activities", () -> history.getCount() == 2);
        assertEquals("Front Door was opened", text(history.getChildAt(0), R.id.message_tv));
        assertEquals("Climate reads 21\u00B0", text(history.getChildAt(1), R.id.message_tv));
        // Sensor rows keep the report link hidden. It is expected to appear in the Error category,
        // which the next test covers.
        assertEquals(View.GONE, history.getChildAt(0).findViewById(R.id.report_tv).getVisibility());
        // Cuts the array just before the second activity and closes the brackets again, leaving
        // one activity for the refresh.
        answer("/getrecentactivities", ACTIVITIES.substring(0, ACTIVITIES.indexOf(",{\"id\":\"2\"")) + "]}}");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_layout);
        refresh.setRefreshing(true);
        ((HistoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_rl)).onRefresh();
        request("/getrecentactivities");
        waitFor("the refreshed activities", () -> history.getCount() == 1);
        assertFalse(refresh.isRefreshing());

        // The right icon opens the category dialog. Picking Devices refetches with cat=devices and
        // shows the label TODAY > DEVICES.
        LaunchScreen.toolbar_right_icon.performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Devices").performClick();
        assertEquals("devices", request("/getrecentactivities").getRequestUrl().queryParameter("cat"));
        assertEquals("TODAY > DEVICES", text(activity, R.id.date_tv));

        // The second right icon starts HistoryDatesActivity. Its intent is kept so the result can
        // be returned against it.
        LaunchScreen.toolbar_right_icon2.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        HistoryDatesActivity dates = Robolectric.buildActivity(HistoryDatesActivity.class, pick).setup().get();
        ListView dateList = dates.findViewById(R.id.date_lv);
        waitFor("the dates", () -> dateList.getCount() == 2);
        // Tapping the second date is expected to finish the picker with a result.
        dateList.getChildAt(1).performClick();
        ShadowActivity picker = shadowOf(dates);
        assertTrue(dates.isFinishing());
        // The picker's result code and intent are handed to LaunchScreen as the reply to the pick
        // intent, which triggers the refetch below.
        shadowOf(activity).receiveResult(pick, picker.getResultCode(), picker.getResultIntent());
        RecordedRequest yesterday = request("/getrecentactivities");
        // The chosen date keeps the current category, and the label now starts with that date's
        // descr.
        assertEquals("20261216", yesterday.getRequestUrl().queryParameter("historydate"));
        assertEquals("devices", yesterday.getRequestUrl().queryParameter("cat"));
        assertEquals("Yesterday > DEVICES", text(activity, R.id.date_tv));
    }

    @Test
    public void historyErrorRowsOfferAReportByMail() throws Exception {
        answer("/getrecentactivities", ACTIVITIES);
        LaunchScreen activity = launch();
        activity.findViewById(R.id.history_ll).performClick();
        request("/getrecentactivities");
        LaunchScreen.toolbar_right_icon.performClick();
        // Switching to Error refetches the same body, so the first row has mail fields and is
        // expected to show the report link.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Error").performClick();
        assertEquals("error", request("/getrecentactivities").getRequestUrl().queryParameter("cat"));
        ListView history = activity.findViewById(R.id.history_lv);
        waitFor("the report link", () -> history.getChildAt(0) != null
                && history.getChildAt(0).findViewById(R.id.report_tv).getVisibility() == View.VISIBLE);
        history.getChildAt(0).findViewById(R.id.report_tv).performClick();
        // The report starts a chooser that wraps an ACTION_SENDTO mail intent. It is addressed to
        // mail_email and has mail_subject as its subject.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@smarthome.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Hub error", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void datePickerClosedByHomeReturnsCanceled() throws Exception {
        // The alive probe is answered so the picker uses the local hub.
        answer("/getserveralive", "success");
        answer("/gethistorydates", DATES);
        HistoryDatesActivity dates = Robolectric.buildActivity(HistoryDatesActivity.class,
                new Intent(context, HistoryDatesActivity.class)).setup().get();
        request("/gethistorydates");
        // Clicking the home item finishes the picker without a chosen date, so the result code is
        // RESULT_CANCELED.
        shadowOf(dates).clickMenuItem(android.R.id.home);
        assertTrue(dates.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dates).getResultCode());
    }

    /** The local hub refuses the dates: the remote host lists them, and again on a pull to refresh. */
    @Test
    public void datePickerFallsBackToTheRemoteHostWhenTheLocalHubRefuses() throws Exception {
        // The remote hub lists both dates first, then only the first one, cut before ",{", for the
        // refresh.
        MockWebServer remote = remoteHub(DATES, DATES.substring(0, DATES.indexOf(",{")) + "]");
        answer("/getserveralive", "success");
        HistoryDatesActivity dates = Robolectric.buildActivity(HistoryDatesActivity.class,
                new Intent(context, HistoryDatesActivity.class)).setup().get();
        // The local request is still made before the remote host is asked.
        request("/gethistorydates");
        assertNotNull("no request to the remote host", remote.takeRequest(10, TimeUnit.SECONDS));
        ListView dateList = dates.findViewById(R.id.date_lv);
        waitFor("the dates", () -> dateList.getCount() == 2);
        SwipeRefreshLayout refresh = dates.findViewById(R.id.refresh_layout);
        refresh.setRefreshing(true);
        dates.onRefresh();
        waitFor("the refreshed dates", () -> dateList.getCount() == 1);
        assertFalse(refresh.isRefreshing());
        remote.shutdown();
    }

    @Test
    public void settingsTabShowsTheHubSettingsSetsVolumeTogglesPushAndOpensLinks() throws Exception {
        LaunchScreen activity = launch();
        // The device push token is read after launch. Listing it in the settings body marks push
        // as on.
        String token = prefs.getDevicePushToken();
        assertFalse(token.isEmpty());
        answer("/getsettings", SETTINGS.replace("TOKENS", "\"" + token + "\""));
        openSettings(activity);
        assertEquals("2.4.1", text(activity, R.id.server_tv));
        assertEquals("Alex", text(activity, R.id.greeting_name_tv));
        // The speaker volume "40" is shown with a percent sign.
        assertEquals("40%", text(activity, R.id.volume_tv));
        Switch push = activity.findViewById(R.id.push_switch);
        assertTrue(push.isChecked());

        answer("/adjustvolume", "success");
        SeekBar volume = activity.findViewById(R.id.volume_seekbar);
        // Touches the bar at 70% of its track. The tolerance of 2 allows for rounding when the
        // pixel position becomes a progress value.
        release(volume, 0.7f);
        assertEquals(70, volume.getProgress(), 2);
        // The release sends the bar's progress as the whole query, vol=N, and the label shows the
        // same value.
        assertEquals("vol=" + volume.getProgress(), request("/adjustvolume").getRequestUrl().query());
        assertEquals(volume.getProgress() + "%", text(activity, R.id.volume_tv));

        answer("/deleteapndevicetoken", "success");
        answer("/saveapndevicetoken", "success");
        // Both token calls are expected to send this JSON body: the device token and fcm set to Y.
        String body = "{\"devicetoken\":\"" + token + "\",\"fcm\":\"Y\"}";
        // Turning off the checked switch deletes the token on the hub.
        push.performClick();
        assertEquals(body, request("/deleteapndevicetoken").getBody().readUtf8());
        // Settings are reopened with an empty token list, so the new switch starts off. Turning it
        // on posts the token to be saved.
        answer("/getsettings", SETTINGS.replace("TOKENS", ""));
        openSettings(activity);
        Switch pushAgain = activity.findViewById(R.id.push_switch);
        assertFalse(pushAgain.isChecked());
        pushAgain.performClick();
        RecordedRequest save = request("/saveapndevicetoken");
        assertEquals("POST", save.getMethod());
        assertEquals(body, save.getBody().readUtf8());

        // The knowledge row opens a page through its url extra. The chat row fires ACTION_VIEW on
        // the chat link.
        activity.findViewById(R.id.knowledg_ll).performClick();
        assertEquals("https://www.smarthome.example/index", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        activity.findViewById(R.id.chat_ll).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://t.me/SampleAssistantBot", chat.getDataString());
    }

    @Test
    public void settingsVolumeTheHubRefusesToastsTryAgain() throws Exception {
        LaunchScreen activity = launch();
        answer("/getsettings", SETTINGS.replace("TOKENS", ""));
        openSettings(activity);
        answer("/adjustvolume", "{\"error\":\"error\"}");
        // Touches the bar at 20%. The hub's error body should lead to the try-again toast.
        release(activity.findViewById(R.id.volume_seekbar), 0.2f);
        request("/adjustvolume");
        waitFor("the toast", () -> activity.getString(R.string.try_again).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The local hub refuses the settings: they come from the remote host, on a pull too. */
    @Test
    public void settingsTabFallsBackToTheRemoteHostAndEndsAPull() throws Exception {
        // Uses the same /remote prefix as the automation fallback test, so remote requests reach
        // the local mock.
        prefs.setAuthToken("remote-token");
        prefs.setPublicHostname(local() + "/remote");
        LaunchScreen activity = launch();
        answer("/getsettings", "{\"error\":\"error\"}");
        answer("/remote/getsettings", SETTINGS.replace("TOKENS", ""));
        activity.findViewById(R.id.settings_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/remote/getsettings", pathAfter("/getsettings"));
        // The plan label is expected with a trailing space, the same form openSettings waits for.
        waitFor("the settings", () -> "Home Plus ".equals(text(activity, R.id.plan_tv)));
        // Only the version changes, so seeing the new server label proves this pull reached the
        // remote host.
        answer("/remote/getsettings", SETTINGS.replace("TOKENS", "").replace("2.4.1", "2.4.2"));
        pull(LaunchScreenTest.shown(activity));
        waitFor("the pulled settings", () -> "2.4.2".equals(text(activity, R.id.server_tv)));
    }

    @Test
    public void hubAddressIsSavedOnlyWhenItAnswersAndFloorPlanQueryIsSaved() throws Exception {
        LaunchScreen activity = launch();
        answer("/getsettings", SETTINGS.replace("TOKENS", ""));
        openSettings(activity);
        // The stored hub address, which must survive the failed edit below.
        String hubAddress = prefs.getLocalIPAddress();
        activity.findViewById(R.id.ip_add_rl).performClick();
        EditIPAddress edit = Robolectric.buildActivity(EditIPAddress.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        EditText address = edit.findViewById(R.id.ip_addr_et);
        assertEquals(hubAddress, address.getText().toString());
        // Binding port 0 and closing the socket at once leaves a local port with nothing
        // listening, so the address probe fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        address.setText("127.0.0.1:" + closedPort);
        // Save probes the address first. With the port closed the error shows, the address is not
        // stored and the screen stays open.
        edit.findViewById(R.id.right_tv).performClick();
        waitFor("the error", () -> edit.findViewById(R.id.error_tv).getVisibility() == View.VISIBLE);
        assertEquals(hubAddress, prefs.getLocalIPAddress());
        assertFalse(edit.isFinishing());

        // A second hub that answers success once. Save probes its /getserveralive and, on that
        // success, stores the new address and closes.
        MockWebServer otherHub = new MockWebServer();
        otherHub.enqueue(new MockResponse().setBody("success"));
        otherHub.start(InetAddress.getByName("127.0.0.1"), 0);
        address.setText("127.0.0.1:" + otherHub.getPort());
        edit.findViewById(R.id.right_tv).performClick();
        waitFor("the screen to close", edit::isFinishing);
        assertEquals("/getserveralive", otherHub.takeRequest().getPath());
        assertEquals("127.0.0.1:" + otherHub.getPort(), prefs.getLocalIPAddress());
        otherHub.shutdown();

        activity.findViewById(R.id.floor_add_rl).performClick();
        FloorPlanIpAddress floor = Robolectric.buildActivity(FloorPlanIpAddress.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The floor plan field takes a query string. The stored address is /floorplan? followed by
        // that text, and saving closes the screen without any wait.
        floor.<EditText>findViewById(R.id.ip_addr_et).setText("nonav=3");
        floor.findViewById(R.id.right_tv).performClick();
        assertEquals("/floorplan?nonav=3", prefs.getFloorAddress());
        assertTrue(floor.isFinishing());
    }

    /** Signed in, with the remote host a second hub that answers its requests with these bodies in turn. */
    private MockWebServer remoteHub(String... bodies) throws Exception {
        MockWebServer remote = new MockWebServer();
        for (String body : bodies) {
            remote.enqueue(new MockResponse().setBody(body));
        }
        // Starts on loopback with port 0 so the system picks a free port, which is then read back
        // for the hostname.
        remote.start(InetAddress.getByName("127.0.0.1"), 0);
        prefs.setAuthToken("remote-token");
        prefs.setPublicHostname("http://127.0.0.1:" + remote.getPort());
        // The static AppConstants copies are set along with the preferences, matching what a
        // sign-in stores.
        AppConstants.AUTH_TOKEN = "remote-token";
        AppConstants.HOST_NAME = prefs.getPublicHostname();
        return remote;
    }

    /** Starts LaunchScreen on the hub and waits until its start probe has shown Overview again. */
    private LaunchScreen launch() throws InterruptedException {
        // The alive probe answers success, and the rooms path is served as a stream for Overview.
        answer("/getserveralive", "success");
        stream("/getroomsstream");
        ActivityController<LaunchScreen> controller = Robolectric.buildActivity(LaunchScreen.class);
        AtomicInteger overviews = new AtomicInteger();
        // The counter is registered before setup, so the first Overview created during setup is
        // counted too. Passing false counts only fragments of this manager, not nested ones.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof OverViewFragment) overviews.incrementAndGet();
            }
        }, false);
        LaunchScreen activity = controller.setup().get();
        // Overview's view is created once at start and again after the probe, so a count of 2
        // marks the probe as done.
        waitFor("the start probe", () -> overviews.get() == 2);
        return activity;
    }

    /** Taps the Settings tab and waits until the new Settings fragment shows the hub's settings. */
    private void openSettings(LaunchScreen activity) throws InterruptedException {
        // The current fragment is kept so the wait needs a new one. Without this check, an earlier
        // Settings already showing the plan would end the wait at once.
        Fragment before = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_rl);
        activity.findViewById(R.id.settings_ll).performClick();
        waitFor("the settings", () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_rl) != before
                && "Home Plus ".equals(text(activity, R.id.plan_tv)));
    }

    /**
     * The path of the request that follows the next one to path, taken without running the main
     * looper: a request loop would keep that busy.
     */
    private String pathAfter(String path) throws InterruptedException {
        // Takes requests in arrival order, waiting up to 10 seconds for each. It returns null if
        // the requests run out before one matches.
        for (RecordedRequest request; (request = hub.takeRequest(10, TimeUnit.SECONDS)) != null; ) {
            if (request.getPath().equals(path)) {
                // The request after the match, or null if none arrives within 10 seconds.
                request = hub.takeRequest(10, TimeUnit.SECONDS);
                return request == null ? null : request.getPath();
            }
        }
        return null;
    }

    /** What a pull does: the spinner turns, then the tab's refresh listener runs. */
    private static void pull(Fragment tab) {
        // Calls the listener directly, so the tab must implement
        // SwipeRefreshLayout.OnRefreshListener or the cast fails.
        tab.getView().<SwipeRefreshLayout>findViewById(R.id.refresh_layout).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) tab).onRefresh();
    }

    /** A finger put down and lifted at this fraction of the bar. */
    private static void release(SeekBar bar, float fraction) {
        // x lies inside the padding at the given fraction of the track. For example, width 100
        // with padding 10 on each side and fraction 0.7 gives 10 + 0.7 × 80 = 66.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // Down at time 0 and up at 50 ms at the same point, both at the vertical middle of the
        // bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    /**
     * Looks the id up under an Activity or a View and returns null if no view has it. A view that
     * is found must be a TextView.
     */
    private static String text(Object root, int id) {
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /**
     * Depth-first search for the first TextView whose text equals text, used to find dialog rows
     * by their label. Returns null if none matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        // The loop condition fails at once for a view that is not a ViewGroup, so a leaf view ends
        // the search there.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
