// Stand-in for LibVLC's MediaPlayer (a native video renderer that can't load on the JVM): play() and stop() report Playing and Stopped to the listener on the main looper; release() ends it, no event follows; no decoding.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

public class MediaPlayer {
    private final LibVLC mLibVLC;
    private final IVLCVout mVout = new IVLCVout();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private EventListener mListener;
    private Media mMedia;
    private boolean mPlaying;

    public static class Event {
        public static final int Playing = 1;
        public static final int Paused = 2;
        public static final int Stopped = 3;
        public static final int EndReached = 4;
        public static final int Vout = 5;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public MediaPlayer(LibVLC libVLC) {
        mLibVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setAspectRatio(String aspect) {
    }

    public void setMedia(Media media) {
        mMedia = media;
    }

    public void play() {
        if (mMedia == null || mLibVLC.isReleased() || mPlaying)
            return;
        mPlaying = true;
        report(Event.Playing);
    }

    public void stop() {
        if (!mPlaying)
            return;
        mPlaying = false;
        report(Event.Stopped);
    }

    public void release() {
        mPlaying = false;
        mListener = null;
    }

    private void report(int type) {
        final EventListener listener = mListener;
        if (listener != null)
            mHandler.post(() -> listener.onEvent(new Event(type)));
    }
}
