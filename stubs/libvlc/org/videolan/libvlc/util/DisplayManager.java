// Stand-in for libVLC's DisplayManager (the native engine cannot load on the JVM); only passed as null to attachViews.
package org.videolan.libvlc.util;

public class DisplayManager {
}
