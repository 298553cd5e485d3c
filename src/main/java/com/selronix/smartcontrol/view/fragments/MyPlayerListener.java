/*
 * Receives libVLC media player events and passes the ones it cares about to a CameraVideoActivity.
 * End of media releases the player, the start of playback dismisses the activity's dialog, and
 * every other event is at most logged.
 */
package com.selronix.smartcontrol.view.fragments;

import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.view.CameraVideoActivity;

import java.lang.ref.WeakReference;

import org.videolan.libvlc.MediaPlayer;

public class MyPlayerListener implements MediaPlayer.EventListener {
    /**
     * A weak reference, so this listener does not keep a closed activity in memory.
     */
    private WeakReference<CameraVideoActivity> mOwner;
    private static String TAG ="PlayerEvent";

    public MyPlayerListener(CameraVideoActivity owner) {
        mOwner = new WeakReference<CameraVideoActivity>(owner);
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        CameraVideoActivity player = mOwner.get();
        // The activity is gone once the reference is cleared; there is nothing left to update.
        if (player == null)
            return;
        // Paused and Stopped both log "Stopped" and then fall through to default; Vout only logs;
        // other event types are ignored.
        switch (event.type) {
            case MediaPlayer.Event.EndReached:
                AndroidAppUtils.showLog(TAG, "MediaPlayerEndReached");
                player.releasePlayer();
                break;
            case MediaPlayer.Event.Playing:
                AndroidAppUtils.showLog(TAG, "MediaPlayer Playing");
                player.dismissDialog();
                break;
            case MediaPlayer.Event.Paused:
            case MediaPlayer.Event.Stopped:
                AndroidAppUtils.showLog(TAG, "MediaPlayer Stopped");
            default:
                break;
            case MediaPlayer.Event.Vout:
                AndroidAppUtils.showLog(TAG, "MediaPlayer Vout");
        }
    }
}
