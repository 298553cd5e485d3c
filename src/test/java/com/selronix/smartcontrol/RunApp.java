/*
 * Starts the app's first screen against whatever hub answers at the address in the hub system
 * property, prints the texts it shows and saves a screenshot. It does not extend HubTest, so it
 * starts no mock hub and resets none of the shared settings. The address and the Wi-Fi details are
 * set before the activity is built, and the screen is then given time to load before it is read.
 */
package com.selronix.smartcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.view.LaunchScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app (README: ./run.sh): the hub address setting points at -Dhub (default
 * 127.0.0.1:2000), LaunchScreen loads, the visible texts are printed in order and a screenshot
 * is written to target/screen.png. Left out of the test run; run by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class RunApp {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The address has to be stored before the activity is built, because the screen reads it
        // while it starts up.
        PreferenceManager.getInstance(context).setLocalIPAddresss(System.getProperty("hub", "127.0.0.1:2000"));
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = 0x0100007f; // 127.0.0.1: Place's broadcast stays on this machine
        dhcpInfo.netmask = 0xffffffff;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);

        LaunchScreen activity = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        // Sixty rounds of a 100 ms looper idle plus a 100 ms sleep move the looper clock six
        // seconds forward, and give the background network threads about the same wall time.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("---- " + activity.getClass().getSimpleName() + " shows:");
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size, which follows from the screen size
        // fixed in @Config.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first, so texts print in layout order. A view that is not shown
     * ends the walk for its whole subtree, and blank texts are skipped.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
