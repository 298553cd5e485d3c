/*
 * Tests the mu-law codec on its own by encoding and decoding every 16-bit sample. It also checks
 * that the audio manager tells its handler once, even when recording is started twice. MICROPHONE
 * is a shared fake input that other tests install, so they can recompute the exact bytes the app
 * should upload.
 */
package com.selronix.smartcontrol.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selronix.smartcontrol.HubTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;

public class G711Test extends HubTest {

    /** A microphone that hears a square wave of +-8000 and, like a real one, hands over 200 ms of it per read. */
    public static final ShadowAudioRecord.AudioRecordSource MICROPHONE = new ShadowAudioRecord.AudioRecordSource() {
        // Sleeps size/8 ms, so a read of 1600 shorts takes 200 ms, which is 8 samples per
        // millisecond. An interrupt ends the read with 0 samples.
        @Override
        public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
            try {
                Thread.sleep(size / 8);
            } catch (InterruptedException e) {
                return 0;
            }
            // The sign alternates by index within each read and starts at +8000, so every read of
            // the same size fills an identical buffer.
            for (int i = 0; i < size; i++) {
                samples[offset + i] = (short) (i % 2 == 0 ? 8000 : -8000);
            }
            return size;
        }
    };

    @Test
    public void roundTripKeepsOrderSignAndSilenceAtHalfLevelWithinAStep() {
        // Holds all 65536 values from -32768 to 32767 in ascending order, so index 32768 is 0 and
        // index 0 is -32768.
        short[] samples = new short[65536];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (i - 32768);
        }
        byte[] codes = new byte[samples.length];
        short[] back = new short[samples.length];
        LatestG711UCodec codec = new LatestG711UCodec();
        assertEquals(samples.length, codec.encode(samples, samples.length, codes, 0));
        assertEquals(samples.length, codec.decode(back, codes, samples.length, 0));
        for (int i = 0; i < samples.length; i++) {
            int x = samples[i];
            int y = back[i];
            // the decoder answers at half the encoder's level, within one mu-law step of it
            assertTrue(x + " -> " + y, Math.abs(y - x / 2.0) <= Math.abs(x) / 32.0 + 8);
            // Decoded values must never drop as the input rises, and inputs of magnitude 32 or
            // more must keep their sign.
            assertTrue(x + " -> " + y + " breaks the order", i == 0 || y >= back[i - 1]);
            assertTrue(x + " -> " + y + " loses the sign", Math.abs(x) < 32 || Integer.signum(x) == Integer.signum(y));
        }
        // Worked values: 0 decodes to 0, 8000 decodes to 3968 (about half), and -32768 decodes to
        // -16256.
        assertEquals(0, back[32768]);
        assertEquals(3968, back[32768 + 8000]);
        assertEquals(-16256, back[0]);
    }

    @Test
    public void audioManagerTellsItsHandlerOnceWhenRecordingStarts() throws Exception {
        AppConstants.IS_LOCAL_SERVER_ALIVE = true;
        answer("/sendcamaudio", "success");
        ShadowAudioRecord.setSource(MICROPHONE);
        List<Integer> messages = new ArrayList<>();
        AudioManagerApp audio = AudioManagerApp.newInstance(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                messages.add(message.what);
            }
        });
        audio.mAudioCam = "cam1";
        // Called twice on purpose; the final check expects a single 500 message, so the second
        // call must not report a second start.
        audio.startRecording();
        audio.startRecording();
        waitFor("recording to start", () -> messages.contains(500));
        assertEquals("/sendcamaudio?id=cam1", request("/sendcamaudio").getPath());
        // After destroy, the list must still hold only one 500, so any message sent while stopping
        // would fail the last assertion.
        audio.destoryAudio();
        assertEquals(List.of(500), messages);
    }
}
