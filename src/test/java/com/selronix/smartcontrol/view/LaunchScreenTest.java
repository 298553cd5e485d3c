/*
 * Robolectric tests that take LaunchScreen through start-up and its bottom tabs, then check what
 * the user sees: which fragment fills the container, whether the login panel and toolbar icon
 * show, which permissions are requested and which toasts answer them. Each test starts the screen
 * through start(), which first resets two statics that would otherwise carry over from an earlier
 * test: the private tab index and OverViewFragment.isNeedToParse. OverviewTest also calls the
 * static helpers here, so changing them affects both classes.
 */
package com.selronix.smartcontrol.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selronix.smartcontrol.HubTest;
import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AppConstants;
import com.selronix.smartcontrol.view.fragments.AutomationFragment;
import com.selronix.smartcontrol.view.fragments.OverViewFragment;
import com.selronix.smartcontrol.view.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class LaunchScreenTest extends HubTest {

    /** Starts the app as the launcher does, on the Overview tab. */
    static LaunchScreen start() throws Exception {
        // Runs before the activity is built, so the first tab shown does not depend on the order
        // in which tests ran.
        onOverviewTab();
        // Static like the tab index, so it is set here rather than left as an earlier test changed
        // it.
        OverViewFragment.isNeedToParse = true;
        // Robolectric's setup() takes the activity through create, start, resume and becoming
        // visible before it returns.
        return Robolectric.buildActivity(LaunchScreen.class).setup().get();
    }

    /** The tab index is a static that outlives a test; on Settings (3) the login panel never shows. */
    static void onOverviewTab() throws Exception {
        // getDeclaredField reaches the private field; if the field is renamed, this throws
        // NoSuchFieldException and every test that calls start() fails.
        Field position = LaunchScreen.class.getDeclaredField("position");
        position.setAccessible(true);
        // The null target works only because the field is static; 0 is the Overview tab.
        position.set(null, 0);
    }

    /** Points the hub address setting at a local port where nothing answers. */
    static void noHub(PreferenceManager prefs) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            prefs.setLocalIPAddresss("127.0.0.1:" + socket.getLocalPort());
        }
    }

    static Fragment shown(LaunchScreen activity) {
        // Returns the fragment in the R.id.fragment_rl container, or null if none has been added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_rl);
    }

    static int visibility(LaunchScreen activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startWithHubPicksLocalModeShowsOverviewAndAsksForPermissions() throws Exception {
        // A LAN hub answers the probe after the screen has come up, as on a phone.
        CountDownLatch resumed = new CountDownLatch(1);
        Dispatcher asSet = hub.getDispatcher();
        // Only the liveness probe is held, until the latch is counted down after start() returns,
        // so its answer reaches a screen that has already resumed; the 5-second wait stops a
        // missed countDown from stalling the probe forever.
        hub.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // getPath includes any query string, so only a bare /getserveralive request is
                // held.
                if (request.getPath().equals("/getserveralive")) {
                    resumed.await(5, TimeUnit.SECONDS);
                }
                // Every request, including the held probe, still gets the response the test
                // registered.
                return asSet.dispatch(request);
            }
        });
        answer("/getserveralive", "success");
        stream("/getroomsstream", OverviewTest.ROOMS);
        LaunchScreen activity = start();
        resumed.countDown();
        assertEquals("/getserveralive", request("/getserveralive").getPath());
        // Polls because the probe's answer arrives off the main thread; the static flag and the
        // toolbar icon must both show local mode.
        waitFor("local mode", () -> AppConstants.IS_LOCAL_SERVER_ALIVE
                && visibility(activity, R.id.toolbar_right_icon) == View.VISIBLE);
        assertTrue(shown(activity) instanceof OverViewFragment);
        assertEquals(View.GONE, visibility(activity, R.id.amazon_login_view));
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // containsAll lets the request include other permissions besides these two.
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)));
    }

    @Test
    public void startWithoutHubOrSignInShowsTheLoginPanel() throws Exception {
        noHub(prefs);
        LaunchScreen activity = start();
        waitFor("login panel", () -> visibility(activity, R.id.amazon_login_view) == View.VISIBLE);
        assertTrue(shown(activity) instanceof OverViewFragment);
        // A failed probe must leave the local flag false.
        assertFalse(AppConstants.IS_LOCAL_SERVER_ALIVE);
    }

    /** The probe's failure branch: a token alone, without the remote hostname, is no usable sign-in. */
    @Test
    public void noHubAndSignedInWithoutHostnameStillShowsTheLoginPanel() throws Exception {
        noHub(prefs);
        // Signed in with a token but with no public hostname saved, so the login panel is still
        // expected.
        prefs.setAmazonLoginStatus(true);
        prefs.setAuthToken("token-without-hostname");
        LaunchScreen activity = start();
        waitFor("login panel", () -> visibility(activity, R.id.amazon_login_view) == View.VISIBLE);
    }

    @Test
    public void permissionAnswersAreToldToTheUser() throws Exception {
        LaunchScreen activity = start();
        // Reuses the request the screen made at start-up, so the result below carries its request
        // code and permission list.
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // Idling the main looper runs any work the result handler posted, so the toast exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Permissions granted!", ShadowToast.getTextOfLatestToast());
        // Only the last answer becomes a denial; one denial among grants is expected to produce
        // the other message.
        results[results.length - 1] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Permissions not granted!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startSavesThePushToken() throws Exception {
        start();
        waitFor("push token", () -> !prefs.getDevicePushToken().isEmpty());
    }

    @Test
    public void bottomTabsSwitchTheScreenAndColourTheTappedLabel() throws Exception {
        answer("/getserveralive", "success");
        stream("/getroomsstream", OverviewTest.ROOMS);
        LaunchScreen activity = start();
        // The arrays match by index: tab i, label i and, for the first four tabs, fragment i.
        int[] tabs = {R.id.history_ll, R.id.automation_ll, R.id.settings_ll, R.id.overview_ll, R.id.place_ll};
        int[] labels = {R.id.history_tv, R.id.automation_tv, R.id.settings_tv, R.id.overview_tv, R.id.place_tv};
        // There are only four screens; the fifth tab (place) opens MulticastBroadcast as a
        // separate activity instead of swapping the fragment.
        Class<?>[] screens = {HistoryFragment.class, AutomationFragment.class, SettingsFragment.class, OverViewFragment.class};
        for (int tab = 0; tab < tabs.length; tab++) {
            activity.findViewById(tabs[tab]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (tab < screens.length) {
                assertTrue(screens[tab].getSimpleName(), screens[tab].isInstance(shown(activity)));
            } else {
                assertEquals(MulticastBroadcast.class.getName(),
                        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
            // After each tap only the tapped tab's label is blue: after tab 1, label 1 is blue and
            // labels 0, 2, 3 and 4 are black, and the same holds after the place tab starts its
            // activity.
            for (int label = 0; label < labels.length; label++) {
                assertEquals("label " + label + " after tab " + tab,
                        context.getColor(label == tab ? R.color.blue : R.color.black),
                        ((TextView) activity.findViewById(labels[label])).getCurrentTextColor());
            }
        }
    }
}
