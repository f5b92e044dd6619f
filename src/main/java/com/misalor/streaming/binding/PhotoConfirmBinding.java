/*
 * Abstract binding for a photo confirmation screen that exposes seven views as public final fields
 * and holds a PhotoConfirmActivity reference for subclasses. The constructor only stores the views
 * it is given and forwards its first three arguments to ViewDataBinding. Subclasses decide which
 * layout views fill each field and what setActivity does.
 */
package com.misalor.streaming.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.misalor.streaming.ui.custom.ContainedButton;
import com.misalor.streaming.ui.homeguard.photo.CustomViewPager;
import com.misalor.streaming.ui.homeguard.photo.PhotoConfirmActivity;

public abstract class PhotoConfirmBinding extends ViewDataBinding {

    public final View accessibilityPhotoView;
    public final ContainedButton saveButton;
    public final TextView newPhotoDateText;
    public final LinearLayout overlayLayout;
    public final LinearLayout detailLayout;
    public final LinearLayout overlayTopLayout;
    public final CustomViewPager viewPager;

    /**
     * Not set by the constructor; it stays null until a subclass's setActivity assigns it.
     */
    protected PhotoConfirmActivity activity;

    protected PhotoConfirmBinding(Object component, View view, int viewInt, View accessibilityPhotoView,
                                  ContainedButton saveButton, TextView newPhotoDateText, LinearLayout overlayLayout,
                                  LinearLayout detailLayout, LinearLayout overlayTopLayout, CustomViewPager viewPager) {
        super(component, view, viewInt);
        this.accessibilityPhotoView = accessibilityPhotoView;
        this.saveButton = saveButton;
        this.newPhotoDateText = newPhotoDateText;
        this.overlayLayout = overlayLayout;
        this.detailLayout = detailLayout;
        this.overlayTopLayout = overlayTopLayout;
        this.viewPager = viewPager;
    }

    /**
     * In PhotoViewBinding this only stores the activity and requests no rebind.
     */
    public abstract void setActivity(PhotoConfirmActivity activity);
}
