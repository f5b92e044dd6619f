/*
 * Receives mapped native errors and state changes, including STOP_COMPLETE when a run ends.
 */
package com.lge.ffplayer.link;

public interface StreamerStateListener {
    void onError(StreamerError error);

    void onStateChanged(StreamerState state);
}
