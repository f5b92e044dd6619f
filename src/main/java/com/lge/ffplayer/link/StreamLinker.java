/*
 * Process-wide controller that runs a single LibDecoder playback on a background thread.
 * setUrlAndPlay stops and joins the previous thread when the URL changes, then streamPlay2
 * initializes the decoder, builds a PlayerThread and starts it. The playing and stopRequested
 * flags are shared between caller threads and the player thread. pause and resume consult both
 * flags. Every run's finally block posts STOP_COMPLETE, unless a newer run has replaced it in
 * playerRunnable.
 */
package com.lge.ffplayer.link;

import player.presentation.Logger;

public class StreamLinker {
    private static final String TAG = "c";
    private static StreamLinker instance;
    private LibDecoder decoder;
    private boolean debug;

    /**
     * Set by the player thread around the blocking play call and read from other threads, hence
     * volatile.
     */
    private volatile boolean playing;
    /**
     * Identifies the current run; PlayerThread.run compares itself against it to decide whether it
     * may reset the shared flags.
     */
    private volatile PlayerThread playerRunnable;
    private Thread playerThread;
    /**
     * Set by streamStop2 and cleared by streamPlay2 or by the current run's finally block.
     */
    private volatile boolean stopRequested;
    private String url;

    public StreamLinker() {
        super();
        this.playing = false;
        this.stopRequested = false;
        this.debug = false;
        this.decoder = new LibDecoder();
    }

    /**
     * Lazy singleton guarded by the class lock, so concurrent first calls create only one
     * instance.
     */
    public synchronized static StreamLinker getInstance() {
        if (instance == null) instance = new StreamLinker();
        return instance;
    }

    /**
     * Starts a run only when nothing is playing and no thread is held. The order matters:
     * initialize comes first, the PlayerThread constructor then calls ready, and the thread starts
     * last. playerThread is cleared only by streamStop2, so after a run ends on its own, later
     * calls start nothing until streamStop2 runs.
     */
    private void streamPlay2() {
        Logger.debug(TAG, " &&&&& StreamLinker -> streamPlay()->isPlay = " + this.playing);
        if(!this.playing) {
            this.stopRequested = false;
            if(this.playerThread == null) {
                Logger.debug(TAG, " &&&&& StreamLinker -> streamPlay()->null == mThread -> mThread.start()");
                try {
                    this.decoder.initialize();
                    this.playerRunnable = new PlayerThread(this.url);
                    this.playerThread = new Thread(playerRunnable);
                    this.playerThread.start();
                }catch (Exception ex){
                    Logger.error(TAG,ex.toString());
                }
            }
        }
    }

    public void addDataListener(StreamerDataListener listener) {
        this.decoder.addStreamerDataListener(listener);
    }

    public void addStateListener(StreamerStateListener listener) {
        this.decoder.addStreamerStateListener(listener);
    }

    public LibDecoder getDecoder() {
        return this.decoder;
    }

    public boolean isPlaying() {
        return this.playing;
    }

    public boolean isStopRequested() {
        return this.stopRequested;
    }

    /**
     * Forwarded only while a run is playing and no stop is pending.
     */
    public void pause() {
        if(this.playing && !this.stopRequested) {
            this.decoder.pause();
        }
    }

    public void resume() {
        if(this.playing && !this.stopRequested) {
            this.decoder.resume();
        }
    }

    public void removeDataListener(StreamerDataListener listener) {
        if(this.decoder != null) {
            this.decoder.removeStreamerDataListener(listener);
        }
    }

    public void removeStateListener(StreamerStateListener listener) {
        if(this.decoder != null) {
            this.decoder.removeStreamerStateListener(listener);
        }
    }

    public void setDebug(boolean enable) {
        this.debug = enable;
    }

    /**
     * A null URL is ignored. When the URL changes, the old run is stopped and its thread joined
     * before the new one starts, so the old finally block sees a null playerRunnable. If the join
     * is interrupted, the flag is restored and playback still starts. For example, calling with
     * "a" and then "b" stops "a" and starts "b", while calling with "a" twice starts nothing new.
     */
    public void setUrlAndPlay(String url) {
        if (url == null) {
            return;
        }
        if (this.url != null && !this.url.equals(url)) {
            Thread oldThread = this.playerThread;
            streamStop2();
            if (oldThread != null) {
                try {
                    oldThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        this.url = url;
        this.streamPlay2();
    }

    /**
     * stopRequested is raised before the native stop and destroy, so pause and resume are blocked
     * during teardown. Clearing playerRunnable lets the finished thread's finally block still post
     * STOP_COMPLETE.
     */
    public void streamStop2() {
        Logger.debug(TAG, " &&&&& StreamLinker -> streamStop()");
        if(this.decoder != null) {
            this.stopRequested = true;
            this.decoder.stop();
            this.decoder.destroy();
            if(this.playerThread != null) {
                Logger.debug(TAG, " &&&&& StreamLinker -> streamStop()->mThread = null");
                this.playerThread.interrupt();
                this.playerThread = null;
            }
            this.playerRunnable = null;
        }
    }

    /**
     * The inner class shares the outer decoder, flags and debug setting with StreamLinker.
     */
    class PlayerThread implements Runnable {
        private String url;

        PlayerThread(String url) {
            super();
            this.url = url;
            // Runs on the thread that builds the runnable, before the thread starts, right after
            // initialize in streamPlay2.
            decoder.ready(decoder, 0, 0);
        }

        @Override
        public void run() {
            StreamerState retry_state = StreamerState.STOP_COMPLETE;
            try {
                // A thread interrupted before it runs skips playback, but its finally block still
                // runs.
                if(!Thread.currentThread().isInterrupted()) {
                    Logger.debug(TAG, "PlayerThread run");
                    if (debug) {
                        decoder.setDebug(debug);
                    }
                    // True only while the blocking native play call is in progress.
                    playing = true;
                    int err = decoder.play(url);
                    Logger.debug(TAG, "play end ()" + err);
                    playing = false;
                }
            }finally {
                // A thread that was replaced by a newer one leaves the shared state to it.
                if (playerRunnable == this || playerRunnable == null) {
                    // Resets both flags so a new run can start, then notifies state listeners
                    // without taking the decoder lock.
                    Logger.debug(TAG, " &&&&& StreamLinker -> mPlayer -> finally -> STOP_COMPLETE");
                    playing = false;
                    stopRequested = false;
                    decoder.postPlayerState(retry_state);
                }
            }
        }
    }
}
