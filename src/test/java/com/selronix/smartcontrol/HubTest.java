package com.selronix.smartcontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AppConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Base of the tests: a MockWebServer on 127.0.0.1 plays the hub, answering each path as the test
 * sets it; the hub address setting and Wi-Fi point at 127.0.0.1 before any screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HubTest {

    protected final MockWebServer hub = new MockWebServer();
    protected final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    protected Context context;
    protected PreferenceManager prefs;

    @Before
    public void pointAtHub() throws Exception {
        hub.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse answer = answers.get(request.getRequestUrl().encodedPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404).setBody("error");
            }
        });
        hub.start(InetAddress.getByName("127.0.0.1"), 0);
        context = RuntimeEnvironment.getApplication();
        Field instance = PreferenceManager.class.getDeclaredField("preferenceManager");
        instance.setAccessible(true);
        instance.set(null, null);
        prefs = PreferenceManager.getInstance(context);
        prefs.setLocalIPAddresss("127.0.0.1:" + hub.getPort());
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = 0x0100007f;
        dhcpInfo.netmask = 0xffffffff;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);
        AppConstants.HOST_NAME = "";
        AppConstants.AUTH_TOKEN = "";
        AppConstants.KEY_AUTH_KEY = "hag-auth";
        AppConstants.IS_LOCAL_SERVER_ALIVE = false;
        AppConstants.serverSentEvents.clear();
    }

    @After
    public void stopHub() throws Exception {
        hub.shutdown();
    }

    /** The hub answers path with this text. */
    protected void answer(String path, String body) {
        answers.put(path, new MockResponse().setBody(body));
    }

    /** The hub answers path with an event stream that sends these messages and stays open. */
    protected void stream(String path, String... messages) {
        StringBuilder events = new StringBuilder();
        for (String message : messages) {
            events.append("data: ").append(message).append("\n\n");
        }
        // then keep-alive comments, slowly, for about 30 s
        int perQuarterSecond = events.length() + 7;
        answers.put(path, new MockResponse().setHeader("Content-Type", "text/event-stream")
                .setBody(events + ": open\n".repeat(perQuarterSecond / 7 * 120))
                .throttleBody(perQuarterSecond, 250, TimeUnit.MILLISECONDS));
    }

    /** The base URL of the hub as the app builds it for the local hub. */
    protected String local() {
        return "http://127.0.0.1:" + hub.getPort();
    }

    /** Runs the main looper (its clock too) while the app's network threads work, until done. */
    protected void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    /** The next request the app sends to path (earlier requests to other paths are skipped). */
    protected RecordedRequest request(String path) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            RecordedRequest request = hub.takeRequest(25, TimeUnit.MILLISECONDS);
            if (request != null && request.getRequestUrl().encodedPath().equals(path)) {
                return request;
            }
        }
        fail("no request to " + path);
        return null;
    }
}
