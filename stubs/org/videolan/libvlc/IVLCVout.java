// Stand-in for LibVLC's video output (a native video renderer that can't load on the JVM): attachViews/detachViews tell the callbacks the surfaces exist or are gone; nothing is drawn.
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.ArrayList;

public class IVLCVout {
    private final ArrayList<Callback> mCallbacks = new ArrayList<>();
    private boolean mAttached;

    public interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    public interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    IVLCVout() {
    }

    public void setVideoView(SurfaceView videoView) {
    }

    public void setWindowSize(int width, int height) {
    }

    public void addCallback(Callback callback) {
        if (!mCallbacks.contains(callback))
            mCallbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    public void attachViews() {
        if (mAttached)
            return;
        mAttached = true;
        for (Callback callback : new ArrayList<>(mCallbacks))
            callback.onSurfacesCreated(this);
    }

    public void detachViews() {
        if (!mAttached)
            return;
        mAttached = false;
        for (Callback callback : new ArrayList<>(mCallbacks))
            callback.onSurfacesDestroyed(this);
    }
}
