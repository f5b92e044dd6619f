/*
 * Connects the shared GLRenderer zoom, pan and fit logic to GLTextureBase's FrameRenderer
 * callbacks. Size changes reset and rebuild the projection, while drawing and surface creation
 * reach the decoder only once one has been set.
 */
package com.lge.ffplayer.view;

import player.presentation.app.widget.gl.GLTextureBase;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TextureRenderer extends GLRenderer implements GLTextureBase.FrameRenderer {

    public TextureRenderer(ScaleCallback scaleCallback) {
        super(scaleCallback);
    }

    @Override
    public void onSurfaceDestroyed() {

    }

    @Override
    public boolean onDrawFrame(GL10 gl) {
        if (null != decoder) {
            decoder.drawFrame();
        }
        // Returns true even when no decoder is attached and nothing was drawn.
        return true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        onViewportChanged(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (decoder != null) {
            decoder.surfaceCreate();
        }
    }
}
