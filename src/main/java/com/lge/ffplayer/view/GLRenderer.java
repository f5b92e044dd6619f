/*
 * Holds the zoom, pan, rotation and fit state for a decoded video frame and turns it into a 4x4
 * projection matrix that it hands to the LibDecoder. Subclasses call onViewportChanged when the
 * surface size changes, setVideoSize records the content size, and updateBaseScale derives the
 * base width and height scales from the scale type and alignment. applyScale and applyTranslate
 * then add a clamped pinch zoom and pan on top. Every path ends in updateMatrix, which composes
 * scale, translate and rotate and sends the result. The fields are not synchronized; the views in
 * this package queue most of these calls onto the GL thread with queueEvent.
 */
package com.lge.ffplayer.view;

import android.opengl.Matrix;

import com.lge.ffplayer.link.LibDecoder;
import player.presentation.Logger;

public abstract class GLRenderer {

    private static final String TAG = "a";

    protected LibDecoder decoder;
    private float[] projectionMatrix;
    private float[] scaleMatrix;
    private float[] translateMatrix;
    private float[] rotateMatrix;
    private float[] tempMatrix;
    private float widthScale;
    private float heightScale;

    /**
     * User zoom factor, which applyScale keeps between 1 and 3; at 1, applyTranslate refuses to
     * pan.
     */
    private float scale;
    /**
     * Scale that fits the content to the viewport before any zoom; widthScale and heightScale
     * equal these values multiplied by scale.
     */
    private float baseWidthScale;
    private float baseHeightScale;
    /**
     * Vertical shift that alignment produces in FIT mode, in normalized units.
     */
    private float baseOffsetY;
    /**
     * Largest pan in each direction as a fraction of the viewport, equal to 1 - 1/scale; at scale
     * 2 this is 0.5.
     */
    private float maxTranslateRatio;

    /**
     * Accumulated pan in pixels after clamping; offsetX and offsetY are these values divided by
     * the viewport size.
     */
    private float rawTranslateX;
    private float rawTranslateY;
    private float offsetX;
    private float offsetY;

    private float rotationAngle;

    private ScaleType scaleType = ScaleType.FIT_XY;
    private Alignment alignment = Alignment.TOP;
    /**
     * The default ROTATE_90 makes setVideoSize swap the width and height.
     */
    private Rotation rotation = Rotation.ROTATE_90;

    private int contentWidth;
    private int contentHeight;
    private int viewportWidth;
    private int viewportHeight;

    private ScaleCallback scaleCallback;

    public GLRenderer(ScaleCallback scaleCallback) {
        projectionMatrix = new float[16];
        scaleMatrix = new float[16];
        rotateMatrix = new float[16];
        translateMatrix = new float[16];
        tempMatrix = new float[16];

        this.scaleCallback = scaleCallback;
    }

    /**
     * Builds projection = scale * translate * rotate, so a vertex is rotated first, then
     * translated, and then scaled.
     */
    private void updateMatrix() {
        // matrix.setIdentity
        Matrix.setIdentityM(scaleMatrix, 0);
        // update scaleMatrix
        Matrix.scaleM(scaleMatrix, 0, widthScale, heightScale, 1);
        // setRotateM writes the whole matrix, so it needs no identity reset first.
        Matrix.setRotateM(rotateMatrix, 0, rotationAngle, 0, 0, 1);

        //update translate matrix
        Matrix.setIdentityM(translateMatrix, 0);
        // Translation is applied before scaling, so it is multiplied by heightScale =
        // baseHeightScale * scale. Dividing baseOffsetY by scale cancels the zoom, which keeps the
        // alignment shift fixed on screen while the user zooms.
        Matrix.translateM(translateMatrix, 0, offsetX, offsetY + baseOffsetY / scale, 0);

        // update project matrix = scaleM * transM * rotateM
        Matrix.multiplyMM(tempMatrix, 0, scaleMatrix, 0, translateMatrix, 0);
        Matrix.multiplyMM(projectionMatrix, 0, tempMatrix, 0, rotateMatrix, 0);

        // Without a decoder the matrix is built but not delivered, and setDecoder does not resend
        // it, so a decoder set later receives it only on the next update.
        if (decoder != null) {
            decoder.setProjectionMatrix(projectionMatrix);
        }
    }

    /**
     * Alignment only affects FIT mode, but changing it still discards the current zoom and pan.
     */
    public void setAlignment2(final Alignment alignment) {
        this.alignment = alignment;
        resetTransform();
        updateBaseScale();
    }

    /**
     * Rotation must be stored before setVideoSize reads it to decide on the swap; resetTransform
     * then picks up the new angle.
     */
    public void setRotation2(final Rotation rotation, final int width, final int height) {
        this.rotation = rotation;
        setVideoSize(width, height);
        resetTransform();
        updateBaseScale();
    }

    public void setScaleType2(final ScaleType scaleType) {
        this.scaleType = scaleType;
        resetTransform();
        updateBaseScale();
    }


    /**
     * Returns to an unzoomed, unpanned state at the current rotation's angle. It does not rebuild
     * the matrix, so callers follow it with updateBaseScale or updateMatrix.
     */
    protected void resetTransform() {
        scale = 1f;
        widthScale = 1.f;
        heightScale = 1.f;
        baseWidthScale = 1.f;
        baseHeightScale = 1.f;

        rotationAngle = rotation.getAngle();
        rawTranslateX = 0;
        rawTranslateY = 0;
        offsetX = 0;
        offsetY = 0;
        maxTranslateRatio = 1f;
    }

    /**
     * Fills a column-major perspective matrix with unit x and y scale; with zNear 0.1 and zFar
     * 5.1, deltaZ is -5, which gives matrix[10] = -1.02 and matrix[14] = -0.102.
     */
    protected void setFrustumMatrix(float[] matrix, float zNear, float zFar) {

        final float deltaZ = zNear - zFar;

        matrix[0] = 1;
        matrix[1] = 0;
        matrix[2] = 0;
        matrix[3] = 0;
        matrix[4] = 0;
        matrix[5] = 1;
        matrix[6] = 0;
        matrix[7] = 0;
        matrix[8] = 0;
        matrix[9] = 0;
        matrix[10] = zFar / deltaZ;
        matrix[11] = -1;
        matrix[12] = 0;
        matrix[13] = 0;
        matrix[14] = zNear * zFar / deltaZ;
        matrix[15] = 0;
    }

    public void setDecoder(LibDecoder decoder) {
        this.decoder = decoder;
    }

    /**
     * With ROTATE_90 the stored content size is swapped: a 1920x1080 video becomes 1080 wide and
     * 1920 tall, which matches the rotated picture.
     */
    public void setVideoSize(int width, int height) {
        if (rotation == Rotation.ROTATE_90) {
            contentWidth = height;
            contentHeight = width;
        } else {
            contentWidth = width;
            contentHeight = height;

        }
    }

    protected void onViewportChanged(int width, int height) {
        /**
         * Define Frustum, near = 0.1f, far = 5.1f
         */
        setFrustumMatrix(tempMatrix, 0.1f, 5.1f);

        // reset: scale, rotation, translate  matrix
        // and updateMatrix()
        resetTransform();
        updateMatrix();

        this.viewportWidth = width;
        this.viewportHeight = height;

        if (null != decoder) {
            decoder.changViewport(0, 0, width, height);
        }

        // Skipped until setVideoSize has run; the views' setViewSize then queues updateBaseScale
        // on its own.
        if (contentWidth != 0) {
            updateBaseScale();
        }
        Logger.debug(TAG, "GLRenderer.java -> onSurfaceChanged() called &&&&& width = " + width + ", height =  " + height);
    }

    public void updateBaseScale() {
        // Both sizes must be known; this early return also avoids dividing by zero below.
        if (contentWidth == 0 || viewportWidth == 0) {
            return;
        }

        switch (scaleType) {
            case NONE:
                // NONE keeps the content's pixel size relative to the viewport, so 640 wide
                // content in a 1280 wide viewport gives a widthScale of 0.5.
                widthScale = baseWidthScale = (float) contentWidth / viewportWidth;
                heightScale = baseHeightScale = (float) contentHeight / viewportHeight;
                baseOffsetY = 0;
                break;
            case FIT:
                // FIT uses the smaller of the two viewport-to-content ratios, so the content fits
                // inside the viewport with bars on the other axis.
                float sw = 1f * viewportWidth / contentWidth;
                float sh = 1f * viewportHeight / contentHeight;
                if (sw <= sh) {
                    // Base scale
                    float adjust_content_height = sw * contentHeight;
                    widthScale = baseWidthScale = 1;
                    heightScale = baseHeightScale = adjust_content_height / viewportHeight;

                    // For a 1000x1000 viewport and 1000x500 content: sw is 1 and sh is 2, the
                    // adjusted height is 500 and heightScale is 0.5. diff is (1000-500)/0.5/1000 =
                    // 1, so TOP moves the picture up by heightScale * 1 = 0.5, which brings it
                    // against the top edge.
                    float diff = (viewportHeight - adjust_content_height)
                            / heightScale;
                    diff = diff / viewportHeight;


                    switch (alignment) {
                        case BOTTOM:
                            baseOffsetY = -diff;
                            break;
                        case TOP:
                            baseOffsetY = diff;
                            break;
                        case CENTER:
                            baseOffsetY = 0;
                            break;
                    }

                } else {
                    // Base scale
                    heightScale = baseHeightScale = 1;
                    widthScale = baseWidthScale = (sh * contentWidth) / viewportWidth;
                    baseOffsetY = 0;
                }
                break;
            case FIT_XY:
                // FIT_XY stretches the content to fill the viewport on both axes.
                widthScale = baseWidthScale = 1;
                heightScale = baseHeightScale = 1;
                baseOffsetY = 0;
                break;
        }

        Logger.debug(TAG, "updateBaseVideoScale mWidthScale = " + widthScale + ", mHeightScale = " + heightScale + ", mBaseOffsetY = " + baseOffsetY);

        updateMatrix();
    }

    public void applyScale(float factor) {
        if (contentWidth == 0) {
            return;
        }
        // Factors compound across pinch events; for example, 2.5 followed by 1.5 gives 3.75, which
        // is clamped to 3.
        scale *= factor;
        scale = Math.max(1f, Math.min(scale, 3f));
        widthScale = baseWidthScale * scale;
        heightScale = baseHeightScale * scale;

        Logger.debug(TAG, "updateScale scale = " + scale + ", mWidthScale = " + widthScale + ", mHeightScale = " + heightScale);

        // At scale 1 this is 0, which pulls the pan back to the center.
        maxTranslateRatio = 1 - (1 / scale);

        // refresh translate
        offsetX = Math.max(-maxTranslateRatio, Math.min(offsetX, maxTranslateRatio));
        // Zooming out shrinks the allowed range, so the existing offsets are pulled back within
        // it.
        offsetY = Math.max(-maxTranslateRatio, Math.min(offsetY, maxTranslateRatio));
        updateMatrix();
        // callback
        if (scaleCallback != null) {
            scaleCallback.onScaleChanged(scale);
        }
    }

    /**
     * x and y are pixel deltas. At scale 2 on a 1000-pixel-wide viewport, rawTranslateX is limited
     * to ±500, so offsetX can reach ±0.5.
     */
    public void applyTranslate(float x, float y) {
        // Needed because resetTransform leaves maxTranslateRatio at 1, which would otherwise allow
        // a full-viewport pan at zoom 1.
        if (Float.compare(scale, 1.0f) == 0) {
            return;
        }
        if (contentWidth == 0) {
            // not yet video size ==> cannot translate
            return;
        }

        // max translate x & y (pixel)
        float maxWidth = viewportWidth * maxTranslateRatio;
        float maxHeight = viewportHeight * maxTranslateRatio;
        rawTranslateX += x;
        rawTranslateY += y;
        // translate % by mMaxTranslateRatio %
        rawTranslateX = Math.max(-maxWidth, Math.min(rawTranslateX, maxWidth));
        rawTranslateY = Math.max(-maxHeight, Math.min(rawTranslateY, maxHeight));
        offsetX = rawTranslateX / viewportWidth;
        offsetY = rawTranslateY / viewportHeight;

        Logger.debug(TAG, "updateTranslate x = " + offsetX + ", y = " + offsetY);

        updateMatrix();
    }

    public enum ScaleType {
        NONE, FIT, FIT_XY
    }

    public enum Alignment {
        TOP, CENTER, BOTTOM
    }

    public enum Rotation {
        /**
         * Angle in degrees, which updateMatrix applies as a rotation about the z axis.
         */
        NONE(0), ROTATE_90(90);

        Rotation(float angle) {
            this.angle = angle;
        }

        private float angle;

        public float getAngle() {
            return angle;
        }
    }

    /**
     * applyScale calls this with the clamped zoom after each change, on the same thread that ran
     * applyScale.
     */
    public interface ScaleCallback {
        void onScaleChanged(float scale);
    }
}
