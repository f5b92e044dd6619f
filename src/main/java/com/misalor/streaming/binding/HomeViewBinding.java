/*
 * Declares the home view screen's binding type. Fourteen views are fixed at construction as public
 * final fields, among them five TopButtonViews, an EditText, a JoystickView, a TopMenuLayout, a
 * TopIndicatorLayout and a PresentationGLview. A HomeViewActivity variable is held for subclasses.
 * The constructor stores each view under its parameter's name without checks. setActivity is
 * abstract, so how the activity is kept is up to the subclass.
 */
package com.misalor.streaming.binding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lge.ffplayer.view.PresentationGLview;
import com.misalor.streaming.ui.homeview.HomeViewActivity;
import com.misalor.streaming.ui.homeview.view.TopButtonView;
import com.misalor.streaming.ui.homeview.view.TopIndicatorLayout;
import com.misalor.streaming.ui.homeview.view.TopMenuLayout;
import com.misalor.streaming.ui.view.JoystickView;

public abstract class HomeViewBinding extends androidx.databinding.ViewDataBinding {
    // views
    @NonNull
    public final TopButtonView backButton;
    @NonNull
    public final TopButtonView settingCleaningButton;
    @NonNull
    public final TopButtonView settingHomeguardButton;
    @NonNull
    public final TopButtonView settingHomingButton;
    @NonNull
    public final TopButtonView settingModeButton;
    @NonNull
    public final android.widget.EditText inputText;
    @NonNull
    public final android.widget.FrameLayout globalMenuBackground;
    @NonNull
    public final android.widget.LinearLayout hideArea;
    @NonNull
    public final JoystickView joystickView;
    @NonNull
    public final android.widget.FrameLayout mainView;
    @NonNull
    public final android.widget.FrameLayout preventTouchPanel;
    @NonNull
    public final TopMenuLayout slidePanelMenu;
    @NonNull
    public final PresentationGLview streamView;
    @NonNull
    public final TopIndicatorLayout indicatorLayout;
    // variables
    protected HomeViewActivity activity;

    /**
     * HomeViewBindingImpl supplies these from one array. The five TopButtonViews come from slots
     * 6, 8, 11, 9 and 10 in parameter order, mainView is slot 2 and streamView is slot 3. A
     * subclass must keep each view in its matching parameter position, because views that share a
     * type would otherwise be swapped silently.
     */
    protected HomeViewBinding(Object _bindingComponent, android.view.View _root, int _localFieldCount
        , TopButtonView backButton
        , TopButtonView settingCleaningButton
        , TopButtonView settingHomeguardButton
        , TopButtonView settingHomingButton
        , TopButtonView settingModeButton
        , android.widget.EditText inputText
        , android.widget.FrameLayout globalMenuBackground
        , android.widget.LinearLayout hideArea
        , JoystickView joystickView
        , android.widget.FrameLayout mainView
        , android.widget.FrameLayout preventTouchPanel
        , TopMenuLayout slidePanelMenu
        , PresentationGLview streamView
        , TopIndicatorLayout indicatorLayout
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.backButton = backButton;
        this.settingCleaningButton = settingCleaningButton;
        this.settingHomeguardButton = settingHomeguardButton;
        this.settingHomingButton = settingHomingButton;
        this.settingModeButton = settingModeButton;
        this.inputText = inputText;
        this.globalMenuBackground = globalMenuBackground;
        this.hideArea = hideArea;
        this.joystickView = joystickView;
        this.mainView = mainView;
        this.preventTouchPanel = preventTouchPanel;
        this.slidePanelMenu = slidePanelMenu;
        this.streamView = streamView;
        this.indicatorLayout = indicatorLayout;
    }

    //getters and setters
    public abstract void setActivity(@Nullable HomeViewActivity activity);
}
