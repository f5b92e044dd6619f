/*
 * Receives video size changes and, only while logging is enabled, a call per drawn frame.
 */
package com.lge.ffplayer.link;

public interface StreamerDataListener {
    void onFrameDrawn();

    void onVideoSizeChanged(int width, int height);
}
