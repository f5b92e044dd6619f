/*
 * Chooses an EGL configuration for an OpenGL ES 2 surface, and serves both GLSurfaceView and
 * GLTextureBase. chooseConfig asks EGL twice using a fixed spec of at least 4 bits per color
 * channel plus ES 2 renderability: first for the count, then for the list itself.
 * findMatchingConfig then scans that list in order and returns the first config that meets two
 * conditions. Its depth and stencil must reach the constructor's minimums, and its red, green,
 * blue and alpha sizes must equal the requested sizes exactly.
 */
package com.lge.ffplayer.view;

import android.opengl.GLSurfaceView;

import player.presentation.app.widget.gl.GLTextureBase;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class ConfigChooser implements GLSurfaceView.EGLConfigChooser, GLTextureBase.EglConfigChooser{
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private static final int[] CONFIG_SPEC = new int[]{EGL10.EGL_RED_SIZE, 4,
                                                       EGL10.EGL_GREEN_SIZE, 4,
                                                       EGL10.EGL_BLUE_SIZE, 4,
                                                       EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                                                       EGL10.EGL_NONE};

    protected int redSize;
    protected int greenSize;
    protected int blueSize;
    protected int alphaSize;
    protected int depthSize;
    protected int stencilSize;
    /**
     * One-element output buffer reused by every getConfigAttrib call, so concurrent calls on one
     * instance would share it.
     */
    private int[] tempValue;

    public ConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        this.tempValue = new int[1];

        this.redSize = redSize;
        this.greenSize = greenSize;
        this.blueSize = blueSize;
        this.alphaSize = alphaSize;
        this.depthSize = depthSize;
        this.stencilSize = stencilSize;
    }

    private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attrib,
                                int defaultValue) {

        // Falls back to defaultValue when the query fails; with the 0 default used below, a failed
        // color query can only match a requested size of 0.
        if (egl.eglGetConfigAttrib(display, config, attrib, this.tempValue)) {
            return this.tempValue[0];
        }
        return defaultValue;
    }

    public EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        for (EGLConfig config : configs) {
            int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
            // Depth and stencil are minimums, but the color sizes must match exactly; for example,
            // a request for 5,6,5,0 rejects an 8,8,8,8 config even though the spec admitted it.
            if ((d >= depthSize) && (s >= stencilSize)) {
                int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                if ((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize)) {
                    return config;
                }
            }
        }
        // Null when no config matches exactly; chooseConfig returns this null to its caller
        // unchanged.
        return null;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

        int[] num = new int[1];
        // With a null array and size 0, this call only fills num with the number of configs that
        // match the spec.
        egl.eglChooseConfig(display, CONFIG_SPEC, null, 0, num);

        int n = num[0];
        if (n <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }

        EGLConfig[] configs = new EGLConfig[n];
        // The second query fills an array sized from the first count, so the two calls must run in
        // this order.
        egl.eglChooseConfig(display, CONFIG_SPEC, configs, n, num);
        return findMatchingConfig(egl, display, configs);
    }
}
