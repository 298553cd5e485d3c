// Stand-in for LibVLC (a native video renderer that can't load on the JVM): takes the options and ignores them; release() ends it. Nothing is decoded.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    private boolean mReleased;

    public LibVLC(Context context, ArrayList<String> options) {
    }

    public void release() {
        mReleased = true;
    }

    boolean isReleased() {
        return mReleased;
    }
}
