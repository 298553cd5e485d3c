/*
 * startRecording starts one worker thread. Its loop reads a chunk, encodes it and uploads it
 * synchronously, and repeats until stopRecord clears mIsRecording. destoryAudio then releases the
 * recorder. mAudioRecord is guarded by the instance lock, which the worker shares with callers of
 * stopRecord and destoryAudio. The volatile flag lets the loop see a stop from another thread. The
 * target host is chosen again for each upload, so a switch between local and remote takes effect
 * on the next chunk.
 */
package com.selronix.smartcontrol.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.selronix.smartcontrol.iclasses.GlobalKeys;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.view.LaunchScreen;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * The talk-back half of the camera call. A worker thread records the microphone (8 kHz, mono,
 * 16-bit), encodes each buffer to G.711 mu-law and POSTs it to the hub for camera mAudioCam. The
 * handler gets what=500 once recording has started.
 */
public class AudioManagerApp {

    private static final String TAG = "AudioManagerApp";
    private static final int SAMPLE_RATE = 8000;
    /**
     * Samples per upload: 200 ms of audio.
     */
    private static final int CHUNK_SAMPLES = 1600;
    private final Handler mHandler;
    private final OkHttpClient mClient = new OkHttpClient();
    private final LatestG711UCodec mCodec = new LatestG711UCodec();
    private AudioRecord mAudioRecord;
    /**
     * volatile, because the worker thread reads it while the UI thread writes it.
     */
    private volatile boolean mIsRecording = false;
    /**
     * Read on every upload as the "id" query value, so set it before startRecording.
     */
    public String mAudioCam;

    private AudioManagerApp(Handler handler) {
        mHandler = handler;
    }

    public static AudioManagerApp newInstance(Handler handler) {
        return new AudioManagerApp(handler);
    }

    public void startRecording() {
        // A second call while recording starts no second thread.
        if (mIsRecording) {
            return;
        }
        // The flag is set before the thread runs, so a stopRecord made in between makes record()
        // return at once.
        mIsRecording = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }).start();
    }

    private void record() {
        AudioRecord audioRecord;
        // The lock keeps stopRecord and destoryAudio from stopping or releasing the recorder
        // between its creation and its start.
        synchronized (this) {
            if (!mIsRecording) {
                return;
            }
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize is in bytes. 1600 samples of 16 bits need 3200 bytes, so the buffer
            // holds at least one chunk.
            bufferSize = Math.max(bufferSize, CHUNK_SAMPLES * 2);
            try {
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                mAudioRecord.startRecording();
            } catch (IllegalStateException | IllegalArgumentException | SecurityException e) {
                AndroidAppUtils.showLog(TAG, "microphone not available " + e.getMessage());
                // The flag is cleared so startRecording can be tried again. The handler gets no
                // 500.
                mIsRecording = false;
                return;
            }
            // The loop uses this local copy, so destoryAudio setting the field to null cannot
            // cause a null dereference in it.
            audioRecord = mAudioRecord;
        }
        mHandler.sendEmptyMessage(500);
        AndroidAppUtils.showLog(TAG, "recording started for cam " + mAudioCam);

        short[] samples = new short[CHUNK_SAMPLES];
        // Mu-law takes one byte per sample, so 1600 bytes fit a full chunk.
        byte[] encoded = new byte[CHUNK_SAMPLES];
        while (mIsRecording) {
            int read = audioRecord.read(samples, 0, CHUNK_SAMPLES);
            if (read <= 0) {
                // Nothing recorded, or the recorder was stopped under this read: wait a little
                // rather than spin.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            // Only the read samples are encoded, and the returned count sets the body length.
            int count = mCodec.encode(samples, read, encoded, 0);
            sendAudio(encoded, count);
        }
        AndroidAppUtils.showLog(TAG, "recording ended");
    }

    private void sendAudio(byte[] encoded, int count) {
        String hostURL;
        if (AppConstants.IS_LOCAL_SERVER_ALIVE) {
            hostURL = "http://" + PreferenceManager.getInstance(LaunchScreen.mActivity).getLocalIPAddress();
        } else
            hostURL = AppConstants.HOST_NAME;
        HttpUrl httpUrl = HttpUrl.parse(hostURL + GlobalKeys.KEY_SENDCAMAUDIO);
        // parse returns null for an empty or scheme-less base, and that chunk is then dropped.
        if (httpUrl == null) {
            AndroidAppUtils.showLog(TAG, "no hub address: " + hostURL);
            return;
        }
        String url = httpUrl.newBuilder().addQueryParameter("id", mAudioCam).build().toString();
        // The body covers only the first count bytes of the reused buffer.
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), encoded, 0, count);
        Request request = new Request.Builder()
                .url(url)
                .header(AppConstants.KEY_AUTH_KEY, AppConstants.AUTH_TOKEN)
                .post(body)
                .build();
        try {
            Response response = mClient.newCall(request).execute();
            // The reply is read in full. A reply counts as an error only when its text contains
            // "error", and then it is only logged.
            String resp = response.body().string();
            if (resp.contains("error")) {
                AndroidAppUtils.showLog(TAG, "error in sendcamaudio " + resp);
            }
        } catch (IOException e) {
            AndroidAppUtils.showLog(TAG, "sendcamaudio failed " + e.getMessage());
        }
    }

    /**
     * Ends the upload loop and stops the microphone; the recorder is kept until destoryAudio.
     */
    public void stopRecord() {
        // The flag is cleared before taking the lock, so a record() still waiting on the lock
        // returns without starting.
        mIsRecording = false;
        synchronized (this) {
            // stop is called only while recording, since stopping a recorder that was never
            // started throws IllegalStateException.
            if (mAudioRecord != null && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.stop();
            }
        }
    }

    /**
     * Stops first, then releases. After this, startRecording creates a new recorder.
     */
    public void destoryAudio() {
        stopRecord();
        synchronized (this) {
            if (mAudioRecord != null) {
                mAudioRecord.release();
                mAudioRecord = null;
            }
        }
    }
}
