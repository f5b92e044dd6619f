/*
 * Player states; bit flags map to PLAYING through TIMEOUT, and StreamLinker posts STOP_COMPLETE.
 */
package com.lge.ffplayer.link;

public enum StreamerState {
    NONE,
    PLAYING,
    STOP,
    PAUSE,
    RESUME,
    BUFFERING,
    TIMEOUT,
    STOP_COMPLETE,
    PREPARING,
    PLAY_READY,
    BUFFERING_START,
    BUFFERING_END;

    private StreamerState() {
    }
}
