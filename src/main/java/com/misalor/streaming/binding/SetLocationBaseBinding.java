/*
 * Abstract binding for a set-location screen that exposes 24 views as public final fields and
 * holds a SetLocationActivity reference. The views include map and camera frames, back, save and
 * zoom buttons, address and status texts, a SetLocationView and a PresentationGLTextureView. The
 * constructor only assigns each parameter to the matching field and forwards its first three
 * arguments to ViewDataBinding. Which layout view lands in which field is therefore decided
 * entirely by the argument order a subclass uses. Every view field is final and stays fixed for
 * the life of the binding.
 */
package com.misalor.streaming.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.lge.ffplayer.view.PresentationGLTextureView;
import com.misalor.streaming.ui.homeguard.location.SetLocationActivity;
import com.misalor.streaming.ui.homeguard.location.SetLocationView;

public abstract class SetLocationBaseBinding extends ViewDataBinding {

    public final Button backButton;
    public final Button saveButton;
    public final FrameLayout mapFrame;
    public final ConstraintLayout rootLayout;
    public final ImageButton zoomInButton;
    public final ImageButton zoomOutButton;
    public final ImageView markerIcon;
    public final LinearLayout searchLayout;
    public final TextView addressText;
    public final LinearLayout addressLayout;
    public final LinearLayout guideLayout;
    public final FrameLayout cameraFrame;
    public final SetLocationView locationView;
    public final ImageView pinImage;
    public final TextView hintText;
    public final ImageView compassImage;
    public final ImageView gpsImage;
    public final ImageView helpImage;
    public final TextView statusText;
    public final LinearLayout bottomLayout;
    public final ImageView closeImage;
    /**
     * Typed as the library's PresentationGLTextureView, so the layout view passed here must be
     * that class or a subclass of it.
     */
    public final PresentationGLTextureView textureView;
    public final ConstraintLayout overlayLayout;
    public final LinearLayout footerLayout;
    /**
     * Not set by the constructor; it stays null until a subclass's setActivity stores it.
     */
    protected SetLocationActivity activity;

    /**
     * Parameters of one type sit next to each other, such as the two ImageButtons and the runs of
     * ImageViews and LinearLayouts, so a subclass that swaps two of them still compiles but fills
     * the wrong fields.
     */
    protected SetLocationBaseBinding(Object component, View view, int viewInt, Button backButton, Button saveButton,
                                     FrameLayout mapFrame, ConstraintLayout rootLayout, ImageButton zoomInButton,
                                     ImageButton zoomOutButton, ImageView markerIcon, LinearLayout searchLayout,
                                     TextView addressText, LinearLayout addressLayout, LinearLayout guideLayout,
                                     FrameLayout cameraFrame, SetLocationView locationView, ImageView pinImage, TextView hintText,
                                     ImageView compassImage, ImageView gpsImage, ImageView helpImage, TextView statusText,
                                     LinearLayout bottomLayout, ImageView closeImage, PresentationGLTextureView textureView,
                                     ConstraintLayout overlayLayout, LinearLayout footerLayout) {
        super(component, view, viewInt);
        this.backButton = backButton;
        this.saveButton = saveButton;
        this.mapFrame = mapFrame;
        this.rootLayout = rootLayout;
        this.zoomInButton = zoomInButton;
        this.zoomOutButton = zoomOutButton;
        this.markerIcon = markerIcon;
        this.searchLayout = searchLayout;
        this.addressText = addressText;
        this.addressLayout = addressLayout;
        this.guideLayout = guideLayout;
        this.cameraFrame = cameraFrame;
        this.locationView = locationView;
        this.pinImage = pinImage;
        this.hintText = hintText;
        this.compassImage = compassImage;
        this.gpsImage = gpsImage;
        this.helpImage = helpImage;
        this.statusText = statusText;
        this.bottomLayout = bottomLayout;
        this.closeImage = closeImage;
        this.textureView = textureView;
        this.overlayLayout = overlayLayout;
        this.footerLayout = footerLayout;
    }

    /**
     * The only way the activity field is set; subclasses decide whether it also schedules a
     * rebind.
     */
    public abstract void setActivity(SetLocationActivity activity);
}
