/*
 * Drives LaunchScreen through sign-in and sign-out under Robolectric when no hub is found, and
 * checks what the flow writes to and clears from the preferences and the static AppConstants
 * fields. Each test first calls noHub(prefs) and starts the screen. It then waits for the start
 * probe's spinner to close and the login panel to show, and taps the sign-in button. The first
 * test follows a successful sign-in to a fresh Overview, then signs out from Settings. The second
 * takes the screen's sign-in listener by reflection and replays a cancel and then an error. After
 * every test the @After hook returns to the Overview tab.
 */
package com.selronix.smartcontrol.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.selronix.smartcontrol.HubTest;
import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.utils.AppConstants;
import com.selronix.smartcontrol.view.fragments.OverViewFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class SignInTest extends HubTest {

    /**
     * Runs after each test whether it passed or failed, so a test that ends on Settings does not
     * change the tab the next test starts on.
     */
    @After
    public void leaveTheSettingsTab() throws Exception {
        LaunchScreenTest.onOverviewTab();
    }

    @Test
    public void amazonSignInSavesTokenProfileAndHostnameAndSignOutClearsThem() throws Exception {
        LaunchScreenTest.noHub(prefs);
        LaunchScreen activity = LaunchScreenTest.start();
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The spinner fetched just before this wait is the start probe's dialog. The test goes on
        // only once that dialog has closed and the login panel is visible.
        waitFor("login panel after the probe", () -> !spinner.isShowing()
                && LaunchScreenTest.visibility(activity, R.id.amazon_login_view) == View.VISIBLE);
        // Kept so the wait below can tell a newly shown fragment from the one already on screen.
        // The new one is checked to be an OverViewFragment.
        Fragment before = LaunchScreenTest.shown(activity);
        activity.findViewById(R.id.login_with_amazon).performClick();
        // Sign-in completes asynchronously, so the test waits until the public hostname has been
        // stored and the shown fragment has changed, instead of idling the looper once.
        waitFor("remote hostname and a fresh Overview", () -> "http://localhost:2000".equals(prefs.getPublicHostname())
                && LaunchScreenTest.shown(activity) != before);
        assertTrue(LaunchScreenTest.shown(activity) instanceof OverViewFragment);
        assertEquals(View.GONE, LaunchScreenTest.visibility(activity, R.id.amazon_login_view));
        assertTrue(prefs.getAmazonLoginStatus());
        assertFalse(prefs.getAuthToken().isEmpty());
        assertEquals("Alex Morgan", prefs.getUserName());
        assertEquals("alex.morgan@home.example", prefs.getUserEmail());
        assertEquals("amzn1.account.STANDIN0001", prefs.getUserID());
        assertEquals("http://localhost:2000", AppConstants.HOST_NAME);

        // Opens Settings and idles the main looper so the logout button exists before it is
        // clicked.
        activity.findViewById(R.id.settings_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.logout).performClick();
        // The cleared token marks the end of sign-out. The asserts after it check that the
        // hostname, the static host and token copies and the logout button were reset as well.
        waitFor("signed out", () -> prefs.getAuthToken().isEmpty());
        assertFalse(prefs.getAmazonLoginStatus());
        assertEquals("", prefs.getPublicHostname());
        assertEquals("", AppConstants.HOST_NAME);
        assertEquals("", AppConstants.AUTH_TOKEN);
        assertEquals(View.GONE, activity.findViewById(R.id.logout).getVisibility());
    }

    @Test
    public void cancelledOrFailedSignInHidesTheSpinnerAndShowsTheLoginPanelAgain() throws Exception {
        LaunchScreenTest.noHub(prefs);
        LaunchScreen activity = LaunchScreenTest.start();
        waitFor("login panel after the probe", () -> LaunchScreenTest.visibility(activity, R.id.amazon_login_view) == View.VISIBLE);
        // Reads the private requestContext field by reflection to reach the listener the screen
        // registered for sign-in results.
        Field field = LaunchScreen.class.getDeclaredField("requestContext");
        field.setAccessible(true);
        RequestContext signIn = (RequestContext) field.get(activity);
        AuthorizeListener answer = signIn.getListener();
        signIn.registerListener(null); // the sign-in service answers below instead of with its success
        // Two rounds on the same screen: attempt 0 replays a cancellation and attempt 1 an error.
        // The second round also shows that the button still works after the first failure.
        for (int attempt = 0; attempt < 2; attempt++) {
            activity.findViewById(R.id.login_with_amazon).performClick();
            // Idling runs the click's work, so the spinner is showing and is the latest dialog
            // fetched next.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog spinner = ShadowDialog.getLatestDialog();
            assertTrue(spinner.isShowing());
            if (attempt == 0) {
                answer.onCancel(new AuthCancellation());
            } else {
                answer.onError(new AuthError("denied"));
            }
            // The spinner is this round's dialog, and the loop continues only after it has closed
            // and the panel is back.
            waitFor("spinner gone, login panel back", () -> !spinner.isShowing()
                    && LaunchScreenTest.visibility(activity, R.id.amazon_login_view) == View.VISIBLE);
        }
    }
}
