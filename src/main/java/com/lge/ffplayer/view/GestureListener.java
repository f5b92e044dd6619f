/*
 * Callbacks that a presentation view sends for zoom changes and single taps.
 */
package com.lge.ffplayer.view;

public interface GestureListener {
    void onScale(float scale);

    void onSingleTap();
}
