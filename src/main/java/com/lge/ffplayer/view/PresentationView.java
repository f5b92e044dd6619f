/*
 * Operations shared by the GLSurfaceView and GLTextureBase presentation views, so callers can
 * drive decoder, scaling, alignment, rotation, content size, gestures, render mode and
 * pause/resume through either view.
 */
package com.lge.ffplayer.view;

import com.lge.ffplayer.link.LibDecoder;

public interface PresentationView {

    void setScaleType(GLRenderer.ScaleType scaleType);

    void setAlignment(GLRenderer.Alignment alignment);

    void setViewSize(int width, int height);

    void setRotation(GLRenderer.Rotation rotation, int width, int height);

    void onPause();

    void onResume();

    void setLibDecoder(LibDecoder decoder);

    void setOnGestureListener(GestureListener listener);

    void setRenderMode(int renderModeContinuously);
}
