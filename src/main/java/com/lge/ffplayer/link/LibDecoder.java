/*
 * Java side of a native player library. The constructor loads the library and creates an
 * AudioPlayer. Native code calls the public nativeCallback* methods to drive audio output and to
 * report errors, state codes, stream info and drawn frames. State and data listeners sit in two
 * lists guarded by one lock. The add, remove and native-callback methods take that lock before
 * touching or iterating a list. The native methods hand playback control (initialize, ready, play,
 * pause, resume, stop, destroy) and rendering setup to the library.
 */
package com.lge.ffplayer.link;

import player.presentation.Logger;
import app.audio.AudioPlayer;

import java.util.ArrayList;

public class LibDecoder {
    /**
     * Passed to System.loadLibrary, which maps it to the platform's file name for the library.
     */
    private static final String LIBRARY_NAME = "native-lib";
    private static final String TAG = LibDecoder.class.getSimpleName();
    private ArrayList<StreamerDataListener> streamerDataListenerList;
    private ArrayList<StreamerStateListener> streamerStateListenerList;
    /**
     * One lock guards both listener lists, so adding or removing a listener waits until any
     * callback that is iterating has finished.
     */
    private Object streamStateLock = new Object();
    /**
     * Assigned in the constructor and never reassigned, so the sound callbacks can use it
     * directly.
     */
    private AudioPlayer mAoutput;

    public LibDecoder() {
        mAoutput = new AudioPlayer();
        streamerStateListenerList = new ArrayList<>();
        streamerDataListenerList = new ArrayList<>();
        // The library is loaded on every construction; a link or security failure is logged and
        // ends the whole process with status 1.
        try {
            System.loadLibrary(LIBRARY_NAME);
        }
        catch (UnsatisfiedLinkError ex) {
            Logger.error(TAG, ex.getMessage());
            System.exit(1);
        } catch (SecurityException ex) {
            Logger.error(TAG, ex.getMessage());
            System.exit(1);
        }
    }

    /**
     * Maps native error codes -1 to -11 to their constants. Any other value, including 0 and
     * positive codes, yields NONE; for example -2 gives CANNOT_READ_SOCK and -12 gives NONE.
     */
    private StreamerError getStreamerError(int errorCode) {
        switch (errorCode) {
            case -11 : return StreamerError.SYSTEM_SIGNAL;
            case -10 : return StreamerError.INVAILD_PARAM;
            case -9 : return StreamerError.NO_MEMORY;
            case -8 : return StreamerError.CANNOT_CREATE_THREAD_AUDIO;
            case -7 : return StreamerError.CANNOT_OPEN_AUDIO_DECODER;
            case -6 : return StreamerError.CANNOT_OPEN_VIDEO_DECODER;
            case -5 : return StreamerError.NOT_FOUND_AUDIO_DECODER;
            case -4 : return StreamerError.NOT_FOUND_VIDEO_DECODER;
            case -3 : return StreamerError.NOT_FOUND_STREAM;
            case -2 : return StreamerError.CANNOT_READ_SOCK;
            case -1 : return StreamerError.CANNOT_OPEN_FILE;
            default : return StreamerError.NONE;
        }
    }

    /**
     * Only the low 8 bits count, and bits are tested from 0x01 upward, so the lowest set bit wins.
     * For example, 0x12 has 0x02 and 0x10 set and gives STOP, 0x40 alone gives NONE, and 0x101
     * masks to 0x01 and gives PLAYING.
     */
    private StreamerState getStreamerState(int state) {
        state = state & 0xFF;
        if ( (state & (byte) 0x01) == (byte) 0x01 )
            return StreamerState.PLAYING;
        if ( (state & (byte) 0x02) == (byte) 0x02 )
            return StreamerState.STOP;
        if ( (state & (byte) 0x04) == (byte) 0x04 )
            return StreamerState.PAUSE;
        if ( (state & (byte) 0x08) == (byte) 0x08 )
            return StreamerState.RESUME;
        if ( (state & (byte) 0x10) == (byte) 0x10 )
            return StreamerState.BUFFERING;
        if ( (state & (byte) 0x20) == (byte) 0x20 )
            return StreamerState.TIMEOUT;
        else
            return StreamerState.NONE;
    }

    /**
     * Uses contains, so a listener equal to one already registered is not added twice.
     */
    public void addStreamerDataListener(StreamerDataListener listener) {
        synchronized(this.streamStateLock) {
            if(!this.streamerDataListenerList.contains(listener)) {
                this.streamerDataListenerList.add(listener);
            }
        }
    }

    public void addStreamerStateListener(StreamerStateListener listener) {
        synchronized(this.streamStateLock) {
            if(!this.streamerStateListenerList.contains(listener)) {
                this.streamerStateListenerList.add(listener);
            }
        }
    }

    /**
     * Passes a viewport rectangle to the native renderer.
     */
    public native void changViewport( int x, int y, int width, int height );

    public native void destroy();

    public native void drawFrame();

    public native void initialize();

    /**
     * Releases the audio output when native code closes sound.
     */
    public void nativeCallbackCloseSound() {
        if ( mAoutput != null )
            mAoutput.release();
    }

    /**
     * Opens audio output with the native sample rate and channel count; format is not forwarded.
     */
    public void nativeCallbackInitSound( int sample_rate, int channels, int format ) {
        mAoutput.open( sample_rate, channels );
    }

    public void nativeCallbackPauseSound() {
        mAoutput.pause();
    }

    public void nativeCallbackPlaySound() {
        mAoutput.start();
    }

    /**
     * The lock is held for the whole notification, so listener lists cannot change while
     * postPlayerError iterates them.
     */
    public void nativeCallbackPlayerErrorReceiver(int errorCode) {
        synchronized(this.streamStateLock) {
            this.postPlayerError(errorCode);
        }
    }

    /**
     * Converts the raw bit flags with getStreamerState before notifying, under the same lock.
     */
    public void nativeCallbackPlayerStateReceiver(int stateCode) {
        synchronized(this.streamStateLock) {
            this.postPlayerState(this.getStreamerState(stateCode));
        }
    }

    /**
     * getVideoSize returns width then height, so index 0 is the width argument and index 1 the
     * height.
     */
    public void nativeCallbackStreamInfo( StreamInfo streamInfo ) {
        int[] videoSize = streamInfo.getVideoSize();
        synchronized(this.streamStateLock) {
            for (StreamerDataListener l : this.streamerDataListenerList) {
                l.onVideoSizeChanged(videoSize[0], videoSize[1]);
            }
        }
    }

    /**
     * Forwards only the buffer and size to the audio output; len is not passed on.
     */
    public void nativeCallbackWriteSound( byte[] piece, int size, int len ) {
        mAoutput.write( piece, size );
    }

    /**
     * Frame notifications are skipped unless logging is enabled, so listeners see no onFrameDrawn
     * while Logger is off.
     */
    public void nativeCallbackgotFrame(int frameSize){
        if ( !Logger.isEnabled()){
            return;
        }
        synchronized(this.streamStateLock) {
            for (StreamerDataListener l : this.streamerDataListenerList) {
                l.onFrameDrawn();
            }
        }
    }

    public native void pause();

    /**
     * Blocks the calling thread for the length of playback; StreamLinker runs it on its own thread
     * and logs the returned code.
     */
    public native int play(String sourceURI);

    /**
     * Takes no lock itself; the native callbacks call it inside the lock, while StreamLinker's
     * player thread calls postPlayerState directly.
     */
    public void postPlayerError(int errorCode) {
        for (StreamerStateListener listener : this.streamerStateListenerList) {
            listener.onError(this.getStreamerError(errorCode));
        }
    }

    public void postPlayerState(StreamerState state) {
        for (StreamerStateListener listener : this.streamerStateListenerList) {
            listener.onStateChanged(state);
        }
    }

    /**
     * The decoder passes itself in, presumably so native code has an object to call the
     * nativeCallback methods on.
     */
    public native boolean ready(LibDecoder decoder, int width, int height);

    /**
     * Removing a listener that is not registered does nothing.
     */
    public void removeStreamerDataListener(StreamerDataListener listener) {
        synchronized(this.streamStateLock) {
            if(this.streamerDataListenerList.contains(listener)) {
                this.streamerDataListenerList.remove(listener);
            }
        }
    }

    public void removeStreamerStateListener(StreamerStateListener listener) {
        synchronized(this.streamStateLock) {
            if(this.streamerStateListenerList.contains(listener)) {
                this.streamerStateListenerList.remove(listener);
            }
        }
    }

    public native void resume();

    public native void setDebug( boolean enable );

    public native void setDecryptionType( String key, int type );

    public native void setProjectionMatrix(float[] projectionMatrix);

    public native void soundOff();

    public native void soundOn();

    public native void stop();

    public native void surfaceChanged( int width, int height );

    public native void surfaceCreate();
}
