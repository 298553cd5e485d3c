// Stand-in for LibVLC's Media (a native video renderer that can't load on the JVM): takes the stream's address; nothing is opened or decoded.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    public Media(LibVLC libVLC, Uri uri) {
    }
}
