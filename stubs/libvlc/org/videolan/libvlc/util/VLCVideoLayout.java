// Stand-in for libVLC's VLCVideoLayout (the native engine cannot load on the JVM): an empty frame.
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
