/*
 * Drives the settings route to the voice-commands screen against canned hub replies and checks the
 * list that screen shows. All replies are set up before the launch screen is built; the test then
 * waits for the hub probe flag, opens the settings tab, taps the voice row and builds the started
 * intent as a VoiceCommandsActivity. That screen must ask for the commands and list each section
 * name upper-cased ahead of its own titles.
 */
package com.selronix.smartcontrol.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.selronix.smartcontrol.HubTest;
import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.utils.AppConstants;

import org.junit.Test;
import org.robolectric.Robolectric;

public class VoiceCommandsTest extends HubTest {

    /**
     * Two sections, with two titles and one, give the five rows expected below: one header row per
     * section plus one row per title.
     */
    static final String COMMANDS = "{\"sections\":[{\"name\":\"Lights\",\"titles\":[\"Turn off all lights\",\"Dim the floor lamp\"]},"
            + "{\"name\":\"Scenes\",\"titles\":[\"Start movie night\"]}]}";

    @Test
    public void settingsVoiceRowListsTheHubsSectionsAndCommands() throws Exception {
        answer("/getserveralive", "success");
        stream("/getroomsstream", "{\"greetingname\":\"Alex\",\"quick_button\":{},\"whoisin\":{}}");
        answer("/getsettings", "{\"plan\":\"Basic\",\"version\":\"2.4\",\"speaker\":{\"greeting\":\"Hello\",\"volume\":\"40\"}}");
        answer("/getvoicecommands", COMMANDS);
        LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        waitFor("the hub probe", () -> AppConstants.IS_LOCAL_SERVER_ALIVE);
        launch.findViewById(R.id.settings_ll).performClick();
        waitFor("the settings tab", () -> launch.findViewById(R.id.voice_rl) != null);
        launch.findViewById(R.id.voice_rl).performClick();
        // Robolectric records a started activity instead of running it, so the next screen is
        // built by hand from this intent.
        Intent voice = shadowOf(launch).getNextStartedActivity();
        assertEquals(VoiceCommandsActivity.class.getName(), voice.getComponent().getClassName());

        VoiceCommandsActivity screen = Robolectric.buildActivity(VoiceCommandsActivity.class, voice).setup().get();
        assertEquals("/getvoicecommands", request("/getvoicecommands").getPath());
        ListView commands = screen.findViewById(R.id.commands_lv);
        waitFor("the commands", () -> commands.getCount() == 5);
        String[] expected = {"LIGHTS", "Turn off all lights", "Dim the floor lamp", "SCENES", "Start movie night"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], commands.getItemAtPosition(i));
        }
    }
}
