/*
 * Declares the binding type for the clean-mode settings popup layout. Thirty views are fixed at
 * construction as public final fields, among them four switches, six radio buttons, two
 * RadioGroups and the layouts that hold them. Callers obtain an instance through inflate, which
 * inflates R.layout.view_popup_clean_mode_layout with no parent and returns the binding the
 * library built for it. This type does no dirty tracking and sets no text; any subclass must do
 * that.
 */
package com.misalor.streaming.binding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.misalor.streaming.R;
import com.misalor.streaming.ui.homeview.view.ArrowLayout;

public abstract class ViewPopupCleanModeBinding extends androidx.databinding.ViewDataBinding {
    // views
    @NonNull
    public final ArrowLayout arrowLayout;
    @NonNull
    public final android.widget.Switch edgeSwitch;
    @NonNull
    public final android.widget.Switch zigzagSwitch;
    @NonNull
    public final android.widget.Switch focusSwitch;
    @NonNull
    public final android.widget.Switch turboSwitch;
    @NonNull
    public final android.widget.LinearLayout edgeLayout;
    @NonNull
    public final android.widget.LinearLayout zigzagLayout;
    @NonNull
    public final android.widget.LinearLayout focusLayout;
    @NonNull
    public final android.widget.LinearLayout turboLayout;
    @NonNull
    public final android.widget.LinearLayout smartTurboLayout;
    @NonNull
    public final android.widget.LinearLayout repeatLayout;
    @NonNull
    public final android.widget.LinearLayout lightLayout;
    @NonNull
    public final android.widget.LinearLayout cleanDescLayout;
    @NonNull
    public final android.widget.LinearLayout intensityLayout;
    @NonNull
    public final android.widget.RadioButton edgeRadio;
    @NonNull
    public final android.widget.RadioButton zigzagRadio;
    @NonNull
    public final android.widget.RadioButton focusRadio;
    @NonNull
    public final android.widget.RadioButton turboRadio;
    @NonNull
    public final android.widget.RadioButton smartTurboRadio;
    @NonNull
    public final android.widget.RadioButton lightRadio;
    @NonNull
    public final android.widget.RadioGroup modeRadioGroup;
    @NonNull
    public final android.widget.RadioGroup speedRadioGroup;
    @NonNull
    public final android.widget.FrameLayout panelLayout;
    @NonNull
    public final android.widget.TextView titleText;
    @NonNull
    public final android.widget.TextView descText;
    @NonNull
    public final android.widget.TextView edgeText;
    @NonNull
    public final android.widget.TextView zigzagText;
    @NonNull
    public final android.widget.TextView focusText;
    @NonNull
    public final android.widget.TextView turboText;
    @NonNull
    public final android.widget.LinearLayout buttonLayout;

    /**
     * Views are assigned by parameter name. The radio parameters come in the order edge, focus,
     * zigzag, while the fields read edge, zigzag, focus, so a caller must pass the focus button
     * second and the zigzag button third. Every other parameter follows field order.
     */
    protected ViewPopupCleanModeBinding(Object _bindingComponent, android.view.View _root, int _localFieldCount
        , ArrowLayout arrowLayout
        , android.widget.Switch edgeSwitch
        , android.widget.Switch zigzagSwitch
        , android.widget.Switch focusSwitch
        , android.widget.Switch turboSwitch
        , android.widget.LinearLayout edgeLayout
        , android.widget.LinearLayout zigzagLayout
        , android.widget.LinearLayout focusLayout
        , android.widget.LinearLayout turboLayout
        , android.widget.LinearLayout smartTurboLayout
        , android.widget.LinearLayout repeatLayout
        , android.widget.LinearLayout lightLayout
        , android.widget.LinearLayout cleanDescLayout
        , android.widget.LinearLayout intensityLayout
        , android.widget.RadioButton edgeRadio
        , android.widget.RadioButton focusRadio
        , android.widget.RadioButton zigzagRadio
        , android.widget.RadioButton turboRadio
        , android.widget.RadioButton smartTurboRadio
        , android.widget.RadioButton lightRadio
        , android.widget.RadioGroup modeRadioGroup
        , android.widget.RadioGroup speedRadioGroup
        , android.widget.FrameLayout panelLayout
        , android.widget.TextView titleText
        , android.widget.TextView descText
        , android.widget.TextView edgeText
        , android.widget.TextView zigzagText
        , android.widget.TextView focusText
        , android.widget.TextView turboText
        , android.widget.LinearLayout buttonLayout
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.arrowLayout = arrowLayout;
        this.edgeSwitch = edgeSwitch;
        this.zigzagSwitch = zigzagSwitch;
        this.focusSwitch = focusSwitch;
        this.turboSwitch = turboSwitch;
        this.edgeLayout = edgeLayout;
        this.zigzagLayout = zigzagLayout;
        this.focusLayout = focusLayout;
        this.turboLayout = turboLayout;
        this.smartTurboLayout = smartTurboLayout;
        this.repeatLayout = repeatLayout;
        this.lightLayout = lightLayout;
        this.cleanDescLayout = cleanDescLayout;
        this.intensityLayout = intensityLayout;
        this.edgeRadio = edgeRadio;
        this.zigzagRadio = zigzagRadio;
        this.focusRadio = focusRadio;
        this.turboRadio = turboRadio;
        this.smartTurboRadio = smartTurboRadio;
        this.lightRadio = lightRadio;
        this.modeRadioGroup = modeRadioGroup;
        this.speedRadioGroup = speedRadioGroup;
        this.panelLayout = panelLayout;
        this.titleText = titleText;
        this.descText = descText;
        this.edgeText = edgeText;
        this.zigzagText = zigzagText;
        this.focusText = focusText;
        this.turboText = turboText;
        this.buttonLayout = buttonLayout;
    }

    @NonNull
    public static ViewPopupCleanModeBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ViewPopupCleanModeBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable Object bindingComponent) {
        // With a null parent and attachToRoot false, the root comes back detached and its layout_
        // attributes from the XML are dropped, so whoever adds it must supply layout parameters.
        // The cast holds only if the library maps this layout to a subclass of this type;
        // otherwise it throws ClassCastException.
        return ( ViewPopupCleanModeBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.view_popup_clean_mode_layout, null, false
        , bindingComponent);
    }
}
