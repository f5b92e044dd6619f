/*
 * Plays 16-bit PCM audio through a streaming Android AudioTrack. open builds the track, write
 * pushes bytes into it and starts playback if it is not already playing, and release stops and
 * frees it. Every method other than open does nothing while no track is set.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import player.presentation.Logger;

public class AudioPlayer {

    private static final String TAG = "a";

    /**
     * Null until open and again after release; the other methods check it before use.
     */
    private AudioTrack track = null;

    public AudioPlayer() {
    }

    /**
     * Any channelCount other than 1 is treated as stereo; the buffer is twice (mono) or four times
     * (stereo) the platform minimum.
     */
    public void open(int sampleRate, int channelCount) {
        if (channelCount == 1) {
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize * 2, AudioTrack.MODE_STREAM);
        } else {
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize * 4, AudioTrack.MODE_STREAM);
        }

        float maxVolume = AudioTrack.getMaxVolume() / 1.0f;
        try
        {
            // A failure to set the volume is logged rather than thrown.
            track.setStereoVolume(maxVolume,maxVolume);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }

    }

    public void pause() {
        if (null != track) {
            track.flush();
            track.pause();
        }
    }

    public void start() {
        if (null != track) {
            track.play();
            track.stop();
        }
    }

    public void write(byte[] buffer, int length) {
        if (null == track)
            return;

        // keep writing until the track has accepted the whole buffer
        int retLength = 0;
        // A 4096-byte buffer accepted as 2048 and then 2048 ends with retLength 4096; a negative
        // return stops the loop with the rest unsent.
        do {
            int n = track.write(buffer, retLength, length - retLength);
            if (n < 0) break;
            retLength += n;
        } while (retLength != length);

        int state = track.getPlayState();
        // Playback first begins here, once the track already holds data.
        if (state != AudioTrack.PLAYSTATE_PLAYING) {
            track.play();
        }

    }

    public void release() {
        if (null != track) {
            try {
                track.stop();
                track.release();
            } catch (IllegalStateException e) {
                e.getStackTrace();
            }
            // Cleared even when stop or release throws, so a later write or pause does nothing.
            track = null;
        }
    }

}
