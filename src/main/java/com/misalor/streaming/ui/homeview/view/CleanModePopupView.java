/*
 * Popup for choosing a cleaning mode, a water supply level and on/off options, shown through the
 * base popup window. The long constructor copies the mode and option lists, inflates the layout
 * and wires it up in initViews. After that, the user's choices flow out through the two
 * onCheckedChanged callbacks to the PopupListener. The host pushes state in through
 * selectCleanMode, selectWaterSupplyLevel and setOptionStates, which detach the listeners so
 * nothing is echoed back. The set...Enabled methods dim and disable whole groups, and a clean-mode
 * button stays disabled unless its mode was listed.
 */
package com.misalor.streaming.ui.homeview.view;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.misalor.streaming.R;
import com.misalor.streaming.binding.ViewPopupCleanModeBinding;
import com.misalor.streaming.constants.StorageConstants;
import com.misalor.streaming.ui.homeview.CleanModeOption;
import com.misalor.streaming.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CleanModePopupView extends BasePopupWindow
        implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, StorageConstants {

    private ArrowLayout mArrowLayout;
    private RadioGroup mCleanModeGroup;
    private RadioGroup mWaterSupplyGroup;
    private LinearLayout mOptionPanel;
    /**
     * Parallel arrays indexed like mOptions: slot i holds the switch and the clickable row for
     * option i.
     */
    private View mOptionLayout[];
    private Switch mOptionCB[];
    /**
     * Mode names on offer; a clean-mode button is enabled only when its id matches one of these.
     */
    private List<String> mModes;
    private List<CleanModeOption> mOptions;
    /**
     * Popup width from the constructor; updateArrowPosition uses it to find how far the popup sits
     * from the screen edge.
     */
    private int mWidth;
    private Activity mActivity;
    private TextView mTitleText;
    private TextView mDescText;
    private String mWaterSupplyLevel;
    private String mMode;

    private View mBottomView;

    /**
     * Builds only the bare window: the lists and views stay null, so the other methods expect the
     * long constructor.
     */
    public CleanModePopupView(Activity activity, int width, int height) {
        super(activity, width, height);
    }

    public CleanModePopupView(Activity activity, List<String> modes, String mode, List<CleanModeOption> options, int width, int height, boolean showButtonLayout, String waterSupplyLevel) {
        this(activity, width, height);
        mWidth = width;
        mActivity = activity;
        mMode = mode;
        // Both lists are copied into new ArrayLists, so the caller can change its own lists
        // afterwards without affecting the popup.
        mModes = new ArrayList<>();
        mOptions = new ArrayList<>();
        mModes.addAll(modes);
        mOptions.addAll(options);
        mWaterSupplyLevel = waterSupplyLevel;

        ViewPopupCleanModeBinding binding = ViewPopupCleanModeBinding.inflate(mActivity.getLayoutInflater());
        FrameLayout panel = binding.panelLayout;
        LinearLayout turboLayout = binding.turboLayout;
        mArrowLayout = binding.arrowLayout;

        mTitleText = binding.titleText;
        // Being focusable in touch mode lets the title take focus on a touch screen; the request
        // below runs one second after construction.
        mTitleText.setFocusableInTouchMode(true);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                mTitleText.requestFocus();
            }
        }, 1000);

        View buttonLayout = binding.buttonLayout;
        // When false, the button row is set to GONE, so it takes no space in the layout.
        if (!showButtonLayout) {
            buttonLayout.setVisibility(View.GONE);
        }
        mDescText = binding.descText;

        // initViews must run before setContentView, because it looks up views inside panel, and
        // the panel is then moved into the shadow container.
        initViews(panel);

        setContentView(panel);

        mBottomView = binding.edgeLayout;
    }

    private void initViews(View view) {
        mCleanModeGroup = view.findViewById(R.id.rg_clean_mode);
        // Modes the model file does not list stay disabled.
        for (int i = 0; i < mCleanModeGroup.getChildCount(); i++) {
            setViewEnabled(mCleanModeGroup.getChildAt(i), isListed(mCleanModeGroup.getChildAt(i)));
        }
        RadioButton radioButton;
        // Unknown mode strings map to -1 and are skipped. The current mode is checked through
        // checkCleanModeButton, so building the view does not report a selection to the listener.
        for (String mode : mModes) {
            int id = getCleanModeId(mode);
            if (id == -1) {
                continue;
            }
            radioButton = mCleanModeGroup.findViewById(id);
            setViewEnabled(radioButton, true);
            if (mode.equals(mMode)) {
                checkCleanModeButton(id);
            }
        }
        mCleanModeGroup.setOnCheckedChangeListener(this);
        final RadioButton finalRadioButton1;
        finalRadioButton1 = mCleanModeGroup.findViewById(R.id.rb_mode_edge);
        // Each of the three mode buttons clears its class name and checkable flag, so a screen
        // reader does not announce it as a radio button. Instead it reads a description built when
        // the node info is created: the button text, a button label, and selected or not selected
        // from the button's current checked state.
        finalRadioButton1.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("");
                info.setCheckable(false);
                info.setContentDescription(info.getText() + ", " + AppUtils.getLocalizedString(mActivity, "rk_accessibility_button") + ", " + (finalRadioButton1.isChecked() ? AppUtils.getLocalizedString(mActivity, "rk_accessibility_selected") : AppUtils.getLocalizedString(mActivity, "rk_accessibility_not_selected")));
            }
        });
        final RadioButton finalRadioButton2 = mCleanModeGroup.findViewById(R.id.rb_mode_zz);
        finalRadioButton2.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("");
                info.setCheckable(false);
                info.setContentDescription(info.getText() + ", " + AppUtils.getLocalizedString(mActivity, "rk_accessibility_button") + ", " + (finalRadioButton2.isChecked() ? AppUtils.getLocalizedString(mActivity, "rk_accessibility_selected") : AppUtils.getLocalizedString(mActivity, "rk_accessibility_not_selected")));
            }
        });
        final RadioButton finalRadioButton3 = mCleanModeGroup.findViewById(R.id.rb_mode_focus);
        finalRadioButton3.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("");
                info.setCheckable(false);
                info.setContentDescription(info.getText() + ", " + AppUtils.getLocalizedString(mActivity, "rk_accessibility_button") + ", " + (finalRadioButton3.isChecked() ? AppUtils.getLocalizedString(mActivity, "rk_accessibility_selected") : AppUtils.getLocalizedString(mActivity, "rk_accessibility_not_selected")));
            }
        });

        mOptionPanel = view.findViewById(R.id.panel_option);
        // The arrays are sized to the option count even when it is zero, in which case the loops
        // over them simply do nothing.
        mOptionCB = new Switch[mOptions.size()];
        mOptionLayout = new View[mOptions.size()];
        if (mOptions.size() > 0) {
            // Two options per row
            int line = mOptions.size() / 2 + mOptions.size() % 2;
            for (int i = 0; i < line; i++) {
                view.findViewById(AppUtils.getResourceId(mActivity, "line_mode_option_" + i)).setVisibility(View.VISIBLE);
            }
        }
        for (int i = 0; i < mOptions.size(); i++) {
            CleanModeOption option = mOptions.get(i);
            // Views are found by resource name with the option index appended, so the layout must
            // define cb_mode_option_, tv_mode_option_ and mode_option_layout_ ids for every index
            // up to the option count minus one.
            mOptionCB[i] = view.findViewById(AppUtils.getResourceId(mActivity, "cb_mode_option_" + i));
            TextView labelText = view.findViewById(AppUtils.getResourceId(mActivity, "tv_mode_option_" + i));
            mOptionLayout[i] = view.findViewById(AppUtils.getResourceId(mActivity, "mode_option_layout_" + i));
            labelText.setText(option.getName());
            // The initial state is set before the listener is attached, so it is not reported as a
            // change. The tag stores the option type, which onCheckedChanged and setOptionStates
            // use to tell the switches apart.
            mOptionCB[i].setChecked(option.isChecked());
            mOptionCB[i].setTag(option.getType());
            mOptionCB[i].setOnCheckedChangeListener(this);
            mOptionCB[i].setVisibility(View.VISIBLE);
            mOptionLayout[i].setContentDescription(option.getName() + ", " + (mOptionCB[i].isChecked() ? AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_on") : AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_off")) + ", " + AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch"));
            final int rowId = i;
            // Tapping anywhere on the row toggles its switch while it is enabled, which then fires
            // onCheckedChanged as a user change would.
            mOptionLayout[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOptionCB[rowId].isEnabled()) {
                        mOptionCB[rowId].setChecked(!mOptionCB[rowId].isChecked());
                    }
                }
            });
        }

        mWaterSupplyGroup = view.findViewById(R.id.rg_water_supply_level);
        // A level not known to getWaterSupplyId maps to -1, and RadioGroup.check(-1) clears the
        // selection, so no level appears chosen.
        checkWaterSupplyButton(getWaterSupplyId(mWaterSupplyLevel));
        mWaterSupplyGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Detaching the listener around check keeps a programmatic selection from calling
     * onModeSelected; the listener is put back afterwards.
     */
    private void checkCleanModeButton(int id) {
        mCleanModeGroup.setOnCheckedChangeListener(null);
        mCleanModeGroup.check(id);
        mCleanModeGroup.setOnCheckedChangeListener(this);
    }

    /**
     * The same silent check, applied to the water supply group.
     */
    private void checkWaterSupplyButton(int id) {
        mWaterSupplyGroup.setOnCheckedChangeListener(null);
        mWaterSupplyGroup.check(id);
        mWaterSupplyGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Maps a mode name to its button id; any other string, including null, gives -1, which callers
     * treat as no button.
     */
    public int getCleanModeId(String mode) {
        if ("EDGE".equals(mode)) {
            return R.id.rb_mode_edge;
        } else if ("ZZ".equals(mode)) {
            return R.id.rb_mode_zz;
        } else if ("SPOT".equals(mode)) {
            return R.id.rb_mode_focus;
        } else {
            return -1;
        }
    }

    /**
     * The same mapping for water supply levels: DRY, LOW and HIGH each have a button, and anything
     * else gives -1.
     */
    public int getWaterSupplyId(String mode) {
        if ("DRY".equals(mode)) {
            return R.id.rb_water_supply_level_dry;
        } else if ("LOW".equals(mode)) {
            return R.id.rb_water_supply_level_low;
        } else if ("HIGH".equals(mode)) {
            return R.id.rb_water_supply_level_high;
        } else {
            return -1;
        }
    }

    /**
     * Sets the arrow's right margin from popupPosition, half the arrow width, a 24 dp item width
     * and the gap between the popup and the screen edge, deviation = (screenWidth - mWidth) / 2.
     * For example, with arrowHalfWidth 14 px, itemHalfWidth 48 px, a 1080 px screen, mWidth 960
     * and popupPosition 100: deviation is 60, and the margin is 100 / 2 - 14 + (100 + 48 - 60) =
     * 36 + 88 = 124 px. The arrow's parent must be a LinearLayout for the cast to hold.
     */
    public void updateArrowPosition(int popupPosition) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mArrowLayout.getLayoutParams();
        int arrowHalfWidth = AppUtils.dpToPx(mActivity, 14) / 2;
        int screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
        int itemHalfWidth = AppUtils.dpToPx(mActivity, 24);
        int deviation = (screenWidth - mWidth) / 2;
        int margin = popupPosition / 2 - arrowHalfWidth + (popupPosition + itemHalfWidth - deviation);
        params.rightMargin = margin;
        mArrowLayout.setLayoutParams(params);
    }

    /**
     * mModes is null only when the short constructor built the popup, and then nothing is checked.
     * An unknown mode gives -1 and clears the group; in either case the listener is not called.
     */
    public void selectCleanMode(String mode) {
        if (mModes != null) {
            checkCleanModeButton(getCleanModeId(mode));
        }
    }

    /**
     * Updates the option switches without notifying the listener.
     * TURBO
     * REPEAT
     * LIGHT
     * SMART_TURBO
     */
    public void setOptionStates(boolean repeat, boolean turbo, boolean smartTurbo, boolean light) {
        // Each switch is matched by its type tag, and switches with any other tag keep their
        // current state.
        if(mOptionCB!=null){
            for (Switch option : mOptionCB) {
                String value =(String) option.getTag();
                option.setOnCheckedChangeListener(null);
                if("REPEAT".equals(value)){
                    option.setChecked(repeat);
                }else if("TURBO".equals(value)){
                    option.setChecked(turbo);
                }else if("SMART_TURBO".equals(value)){
                    option.setChecked(smartTurbo);
                }else if("LIGHT".equals(value)){
                    option.setChecked(light);
                }
                option.setOnCheckedChangeListener(this);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reports the change first, then finds the switch's slot by tag; if two options share a
        // type, the last matching slot wins.
        String mode = (String) buttonView.getTag();
        if (listener != null) {
            listener.onOptionChanged(mode, isChecked);
        }
        int position = -1;
        for (int i = 0; i < mOptionCB.length; i++) {
            if (mOptionCB[i].getTag().equals(buttonView.getTag())) {
                position = i;
            }
        }

        // Each known type announces on or off and rebuilds its row's description from a fixed
        // title string for that type, not from the option name. An unknown type is still reported
        // to the listener but gets no announcement.
        if ("REPEAT".equals(mode)) {
            buttonView.announceForAccessibility(isChecked ? AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_on") : AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_off"));
            if (position < 0)
                return;
            mOptionLayout[position].setContentDescription(AppUtils.getLocalizedString(mActivity, "rk_title_home_repeat_w") + ", " + (!isChecked ? AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_off") : AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_on")) + ", " + AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch"));
        } else if ("TURBO".equals(mode)) {
            buttonView.announceForAccessibility(isChecked ? AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_on") : AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_off"));
            if (position < 0)
                return;
            mOptionLayout[position].setContentDescription(AppUtils.getLocalizedString(mActivity, "rk_title_home_turbo_w") + ", " + (!isChecked ? AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_off") : AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_on")) + ", " + AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch"));
        } else if ("SMART_TURBO".equals(mode)) {
            buttonView.announceForAccessibility(isChecked ? AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_on") : AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_off"));
            if (position < 0)
                return;
            mOptionLayout[position].setContentDescription(AppUtils.getLocalizedString(mActivity, "rk_title_home_smartturbo_ui20_w") + ", " + (!isChecked ? AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_off") : AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_on")) + ", " + AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch"));
        } else if ("LIGHT".equals(mode)) {
            buttonView.announceForAccessibility(isChecked ? AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_on") : AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_off"));
            if (position < 0)
                return;
            mOptionLayout[position].setContentDescription(AppUtils.getLocalizedString(mActivity, "rk_title_home_light_w") + ", " + (!isChecked ? AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_off") : AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch_on")) + ", " + AppUtils.getLocalizedString(mActivity, "rk_accessibility_switch"));
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Serves both radio groups: the checked id decides the mode name and whether it is a clean
        // mode or a water supply level. An id outside these cases leaves both values null, and
        // they are still passed on.
        String mode = null;
        String type = null;
        switch (checkedId) {
            case R.id.rb_mode_edge:
                mode = "EDGE";
                type = "CLEAN_MODE";
                break;
            case R.id.rb_mode_zz:
                mode = "ZZ";
                type = "CLEAN_MODE";
                break;
            case R.id.rb_mode_focus:
                mode = "SPOT";
                type = "CLEAN_MODE";
                break;
            case R.id.rb_water_supply_level_dry:
                mode = "DRY";
                type = "WATER_SUPPLY_LEVEL";
                break;
            case R.id.rb_water_supply_level_low:
                mode = "LOW";
                type = "WATER_SUPPLY_LEVEL";
                break;
            case R.id.rb_water_supply_level_high:
                mode = "HIGH";
                type = "WATER_SUPPLY_LEVEL";
                break;
        }

        group.announceForAccessibility(AppUtils.getLocalizedString(mActivity, "rk_accessibility_selected"));
        // The listener is called without a null check, so setListener must be called before the
        // user can change either group; the position passed is always -1 here.
        listener.onModeSelected(-1, type, mode);
    }

    public void selectWaterSupplyLevel(String mode) {
        checkWaterSupplyButton(getWaterSupplyId(mode));
    }

    /**
     * Disabled views are drawn at half opacity and enabled ones at full opacity.
     */
    public void setViewEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        v.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public void setCleanModeEnabled(boolean enabled) {
        // Dimming the group also dims its children; they are only disabled one by one, and only the
        // listed modes are enabled.
        setViewEnabled(mCleanModeGroup, enabled);
        for (int i = 0; i < mCleanModeGroup.getChildCount(); i++) {
            mCleanModeGroup.getChildAt(i).setEnabled(enabled && isListed(mCleanModeGroup.getChildAt(i)));
        }
    }

    /**
     * A linear search: a button counts as listed when any mode in mModes maps to its id.
     */
    private boolean isListed(View modeButton) {
        for (String mode : mModes) {
            if (getCleanModeId(mode) == modeButton.getId()) {
                return true;
            }
        }
        return false;
    }

    public void setSpotModeEnabled(boolean enabled) {
        // Affects the SPOT button alone (when listed); the other modes keep their state.
        View spotView = mCleanModeGroup.findViewById(getCleanModeId("SPOT"));
        setViewEnabled(spotView, enabled && isListed(spotView));
    }

    /**
     * Disabling the switches also stops row taps, because each row's click handler checks its
     * switch's isEnabled before toggling.
     */
    public void setOptionsEnabled(boolean enabled) {
        setViewEnabled(mOptionPanel, enabled);
        for (Switch cb : mOptionCB) {
            cb.setEnabled(enabled);
        }
    }

    /**
     * Unlike the clean modes, every water supply button follows the flag, with no listed-mode
     * filter.
     */
    public void setWaterSupplyEnabled(boolean enabled) {
        setViewEnabled(mWaterSupplyGroup, enabled);
        for (int i = 0; i < mWaterSupplyGroup.getChildCount(); i++) {
            mWaterSupplyGroup.getChildAt(i).setEnabled(enabled);
        }
    }

    public void setMessage(String message) {
        mDescText.setText(message);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden message takes up no space.
     */
    public void setMessageVisible(boolean visible) {
        mDescText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
