/*
 * Errors passed to StreamerStateListener.onError; each code matches the case in
 * LibDecoder.getStreamerError that yields the constant.
 */
package com.lge.ffplayer.link;

public enum StreamerError {
    NONE(0),
    CANNOT_OPEN_FILE(-1),
    CANNOT_READ_SOCK(-2),
    NOT_FOUND_STREAM(-3),
    NOT_FOUND_VIDEO_DECODER(-4),
    NOT_FOUND_AUDIO_DECODER(-5),
    CANNOT_OPEN_VIDEO_DECODER(-6),
    CANNOT_OPEN_AUDIO_DECODER(-7),
    CANNOT_CREATE_THREAD_AUDIO(-8),
    NO_MEMORY(-9),
    INVAILD_PARAM(-10),
    SYSTEM_SIGNAL(-11);

    private StreamerError(int code) {
    }
}
