/*
 * Connects the shared GLRenderer zoom, pan and fit logic to GLSurfaceView's callbacks. Size
 * changes go to onViewportChanged, while frame drawing and surface creation reach the decoder only
 * after one has been attached.
 */
package com.lge.ffplayer.view;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for GLSurfaceView. Drawing and surface creation are skipped until a decoder is set.
 */
public class BasicRenderer extends GLRenderer implements GLSurfaceView.Renderer {

    public BasicRenderer(ScaleCallback scaleCallback) {
        super(scaleCallback);
    }
    @Override
    public void onDrawFrame(GL10 gl) {
        if (null != decoder) {
            decoder.drawFrame();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Resets any zoom and pan, then rebuilds the projection for the new surface size.
        onViewportChanged(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (decoder != null) {
            decoder.surfaceCreate();
        }
    }
}
