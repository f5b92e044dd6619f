/*
 * Custom top bar that switches between a set of layouts (modes) and turns button taps into integer
 * events for one ActionListener. setMode or setModeWithTitle runs setModeIcon, which sets icon
 * frames, backgrounds and content descriptions for the chosen mode, stores the mode and moves
 * accessibility focus. onClick maps the tapped view to events 0 to 3 for the left button and the
 * three right buttons, and to 4 for the select-all label. onLongClick shows a toast tooltip with
 * the button's content description. Both handlers share one 500 ms debounce held in lastClickTime,
 * so a long click also blocks a tap that comes right after it.
 */
package com.misalor.streaming.ui.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.misalor.streaming.R;
import com.misalor.streaming.binding.ViewActionBarBinding;
import com.misalor.streaming.util.AppUtils;

public class ActionBarView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Single receiver of action events; when it is null, events are dropped silently.
     */
    private ActionListener actionListener;

    private View backLayout;
    /**
     * elapsedRealtime of the last accepted click or long click; 0 means none yet, so the first tap
     * always passes.
     */
    private long lastClickTime = 0;
    ViewActionBarBinding binding;
    private View titleLayout;
    private View navigationButton;
    private View editLayout;
    private View bottomLayout;
    private ImageView rightButton;
    private ImageView rightSecondButton;
    private ImageView rightThirdButton;
    /**
     * Only a default for getMode: the constructor never calls setModeIcon, so the views keep their
     * layout state until the first setMode call.
     */
    private ActionBarMode mode = ActionBarMode.BACK_TITLE;
    private TextView titleText;
    private TextView textSelected;
    private CheckBox selectAllCheckBox;
    private View labelSelectAll;

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Accepts a tap only when 500 ms have passed since the last accepted one, and records the new
     * time only on acceptance. Example: accepted at 1000, a tap at 1300 is rejected (300 < 500)
     * and one at 1600 is accepted (600 since 1000).
     */
    private boolean isClickAllowed() {
        if(lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 500){
            return false;
        } else {
            lastClickTime = SystemClock.elapsedRealtime();
            return true;
        }
    }

    /**
     * Builds, but does not show, a short toast whose text is the anchor's content description, so
     * the tooltip text comes from setButtonDescriptions.
     */
    private Toast createTooltip(View anchorView, int margin) {
        final Context context = getContext();
        final Toast toastMsg = new Toast(context);
        final View toastLayout = LayoutInflater.from(getContext()).inflate(com.misalor.streaming.R.layout.view_toast_action_item, null);
        TextView tvToastMsg = toastLayout.findViewById(com.misalor.streaming.R.id.tv_toast_msg);
        tvToastMsg.setText(anchorView.getContentDescription());
        toastMsg.setView(toastLayout);
        // With RIGHT gravity the x offset counts from the right edge: margin plus 8 dp, while y is
        // fixed at 56.5 dp from the top. For the third button the margin is the first and second
        // frame widths, e.g. 48 + 48 = 96 px, plus 8 dp.
        toastMsg.setGravity(Gravity.TOP | Gravity.RIGHT, margin + AppUtils.dpToPx(context, 8f), AppUtils.dpToPx(context, 56.5f));
        toastMsg.setDuration(Toast.LENGTH_SHORT);
        return toastMsg;
    }

    private void initViews() {
        // Attaches the inflated layout to this view; every field lookup below reads from this
        // binding, so it must come first.
        binding = ViewActionBarBinding.inflate(LayoutInflater.from(getContext()), this, true);
        backLayout = binding.checkBoxContainer;
        titleLayout = binding.bottomLayout;
        editLayout = binding.contentLayout;
        titleText = binding.subtitleText;
        navigationButton = binding.rotationIcon;
        rightButton = binding.firstIcon;
        rightSecondButton = binding.secondIcon;
        rightThirdButton = binding.thirdIcon;
        labelSelectAll = binding.footerLayout;
        selectAllCheckBox = binding.checkBox;
        textSelected = binding.titleText;
        bottomLayout = binding.divider;
        // The three right buttons get both click and long-click handling, but the navigation
        // button gets only click handling, so it has no tooltip.
        navigationButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        rightSecondButton.setOnClickListener(this);
        rightThirdButton.setOnClickListener(this);
        rightButton.setOnLongClickListener(this);
        rightSecondButton.setOnLongClickListener(this);
        rightThirdButton.setOnLongClickListener(this);
        // Rebuilds the label description from the new state and the delete-all text on each
        // change, including changes from setCheckedSelectAll and from the edit-mode reset.
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                labelSelectAll.setContentDescription((isChecked ? AppUtils.getLocalizedString(getContext(), "rk_accessibility_selected") : AppUtils.getLocalizedString(getContext(), "rk_accessibility_not_selected")) + ", " +
                        AppUtils.getLocalizedString(getContext(), "rk_term_delete_all_ui20_w"));
            }
        });
        // This first description is built once from the box's current state and also includes the
        // checkbox role text.
        labelSelectAll.setContentDescription((selectAllCheckBox.isChecked() ? AppUtils.getLocalizedString(getContext(), "rk_accessibility_selected") : AppUtils.getLocalizedString(getContext(), "rk_accessibility_not_selected")) + ", " +
                AppUtils.getLocalizedString(getContext(), "RK_ACCESSIBILITY_CHECKBOX") + ", " +
                AppUtils.getLocalizedString(getContext(), "rk_term_delete_all_ui20_w"));
        // The label, not the box, carries the tap, and onClick toggles the box itself.
        labelSelectAll.setOnClickListener(this);
        // Makes a screen reader speak the title as a level 1 heading. Clearing the class name
        // means no widget role is derived from it, and the description becomes the text, the
        // heading word, and the level word plus 1.
        titleText.setAccessibilityDelegate(new AccessibilityDelegate() {

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("");
                info.setContentDescription(info.getText() + ", " +
                        AppUtils.getLocalizedString(getContext(), "@RK_ACCESSIBILITY_HEADING") + ", " +
                        AppUtils.getLocalizedString(getContext(), "RK_ACCESSIBILITY_LEVEL") + "1");
            }
        });
    }

    /**
     * Passes the event number to the listener if one is set; onClick defines what each number
     * means.
     */
    private void setActionEvent(int action) {
        if (actionListener != null) actionListener.onActionEvent(action);
    }

    /**
     * Each case sets which of the title and edit rows is visible, which icon frames show, the
     * button backgrounds and the spoken button labels; unused buttons get empty descriptions.
     */
    private void setModeIcon(ActionBarMode mode) {
        RelativeLayout.LayoutParams params = (LayoutParams) titleText.getLayoutParams();
        // Margins are reset first so that the 20 dp left inset from the TITLE modes does not carry
        // over into modes that show the back button.
        params.setMargins(0, 0, 0, 0);
        switch (mode) {
            // There is no back button here, so the title gets a 20 dp left margin in its place;
            // the button descriptions are left as they were.
            case TITLE:
                titleLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                binding.rotationIconFrame.setVisibility(View.GONE);
                binding.firstIconFrame.setVisibility(View.GONE);
                binding.secondIconFrame.setVisibility(View.GONE);
                binding.thirdIconFrame.setVisibility(View.GONE);
                params.setMargins(getResources().getDimensionPixelSize(com.misalor.streaming.R.dimen.dimen_20dp), 0, 0, 0);
                break;
            case TITLE_HELP:
                titleLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                binding.rotationIconFrame.setVisibility(View.GONE);
                binding.firstIconFrame.setVisibility(View.VISIBLE);
                binding.secondIconFrame.setVisibility(View.GONE);
                binding.thirdIconFrame.setVisibility(View.GONE);
                navigationButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_navi_up_material);
                rightButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_action_guide_material);
                setButtonDescriptions(
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_back"),
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_home_guard_guide"),
                        "",
                        ""
                );
                params.setMargins(getResources().getDimensionPixelSize(com.misalor.streaming.R.dimen.dimen_20dp), 0, 0, 0);
                break;
            // Back button only; all three right frames are hidden.
            case BACK_TITLE:
                titleLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                binding.rotationIconFrame.setVisibility(View.VISIBLE);
                binding.firstIconFrame.setVisibility(View.GONE);
                binding.secondIconFrame.setVisibility(View.GONE);
                binding.thirdIconFrame.setVisibility(View.GONE);
                navigationButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_navi_up_material);
                setButtonDescriptions(
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_back"),
                        "",
                        "",
                        ""
                );
                break;
            case BACK_TITLE_HELP:
                titleLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                binding.rotationIconFrame.setVisibility(View.VISIBLE);
                binding.firstIconFrame.setVisibility(View.VISIBLE);
                binding.secondIconFrame.setVisibility(View.GONE);
                binding.thirdIconFrame.setVisibility(View.GONE);
                navigationButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_navi_up_material);
                rightButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_action_guide_material);
                setButtonDescriptions(
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_back"),
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_home_guard_guide"),
                        "",
                        ""
                );
                break;
            // All four buttons show: back, then guide, edit and delete as the first to third right
            // buttons.
            case BACK_TITLE_DELETE_EDIT_HELP:
                titleLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                binding.rotationIconFrame.setVisibility(View.VISIBLE);
                binding.firstIconFrame.setVisibility(View.VISIBLE);
                binding.secondIconFrame.setVisibility(View.VISIBLE);
                binding.thirdIconFrame.setVisibility(View.VISIBLE);
                navigationButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_navi_up_material);
                rightButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_action_guide_material);
                rightSecondButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_action_edit_material);
                rightThirdButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_action_del_material);
                setButtonDescriptions(
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_back"),
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_home_guard_guide"),
                        AppUtils.getLocalizedString(getContext(), "rk_term_edit_w"),
                        AppUtils.getLocalizedString(getContext(), "rk_term_delete_w")
                );
                break;
            case BACK_TITLE_DELETE_HELP:
                titleLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                binding.rotationIconFrame.setVisibility(View.VISIBLE);
                binding.firstIconFrame.setVisibility(View.VISIBLE);
                binding.secondIconFrame.setVisibility(View.VISIBLE);
                binding.thirdIconFrame.setVisibility(View.GONE);
                navigationButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_navi_up_material);
                rightButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_action_guide_material);
                rightSecondButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_action_del_material);
                setButtonDescriptions(
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_back"),
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_home_guard_guide"),
                        AppUtils.getLocalizedString(getContext(), "rk_term_delete_w"),
                        ""
                );
                break;
            // Here the first right button is "more" and the guide moves to the second, so in this
            // mode event 1 means more and event 2 means guide.
            case BACK_TITLE_MORE_HELP:
                titleLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                binding.rotationIconFrame.setVisibility(View.VISIBLE);
                binding.firstIconFrame.setVisibility(View.VISIBLE);
                binding.secondIconFrame.setVisibility(View.VISIBLE);
                binding.thirdIconFrame.setVisibility(View.GONE);
                navigationButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_navi_up_material);
                rightButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_action_more_material);
                rightSecondButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_action_guide_material);
                setButtonDescriptions(
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_back"),
                        AppUtils.getLocalizedString(getContext(), "rk_label_option_more_button"),
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_home_guard_guide"),
                        ""
                );
                break;
            // Swaps the title row for the edit row and starts with nothing selected: the box is
            // unchecked and the count is cleared. Icon frames and descriptions are not touched.
            case EDIT_SELECT_ALL_MODE:
                titleLayout.setVisibility(View.GONE);
                editLayout.setVisibility(View.VISIBLE);
                selectAllCheckBox.setChecked(false);
                setSelectedCountText(0);
                break;
            // All four buttons show: back, guide, home view and call.
            case BACK_TITLE_CALL_HV_HELP:
                titleLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                binding.rotationIconFrame.setVisibility(View.VISIBLE);
                binding.firstIconFrame.setVisibility(View.VISIBLE);
                binding.secondIconFrame.setVisibility(View.VISIBLE);
                binding.thirdIconFrame.setVisibility(View.VISIBLE);
                navigationButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_navi_up_material);
                rightButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_action_guide_material);
                rightSecondButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_action_homeview_material);
                rightThirdButton.setBackgroundResource(com.misalor.streaming.R.drawable.sel_btn_action_call_material);
                setButtonDescriptions(
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_back"),
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_home_guard_guide"),
                        AppUtils.getLocalizedString(getContext(), "rk_title_homeview_w"),
                        AppUtils.getLocalizedString(getContext(), "rk_button_homeguard_call_w")
                );
                break;
        }
        // Mode is stored before focus is requested because requestBarAccessibilityFocus picks its
        // target from this.mode.
        bottomLayout.setVisibility(View.VISIBLE);
        this.mode = mode;
        requestBarAccessibilityFocus();
    }

    /**
     * Reads the box state, which the label tap, setCheckedSelectAll and the edit-mode reset all
     * change.
     */
    public boolean isAllSelected() {
        return selectAllCheckBox.isChecked();
    }

    /**
     * Picks its target from the stored mode: the title in the two modes without a back button, the
     * select-all label in edit mode, and the back button frame in every other mode. It is public,
     * so it can be called again without changing mode.
     */
    public void requestBarAccessibilityFocus() {
        if (mode == ActionBarMode.TITLE || mode == ActionBarMode.TITLE_HELP) {
            titleText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            titleText.requestFocus();
        } else if (mode == ActionBarMode.EDIT_SELECT_ALL_MODE) {
            labelSelectAll.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            labelSelectAll.requestFocus();
        } else {
            binding.rotationIconFrame.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            binding.rotationIconFrame.requestFocus();
        }
    }

    /**
     * Sets the text spoken for each button and shown by its long-press tooltip; pass empty strings
     * for hidden buttons.
     */
    public void setButtonDescriptions(String buttonLeft, String buttonRightFirst, String buttonRightSecond, String buttonRightThird) {
        navigationButton.setContentDescription(buttonLeft);
        rightButton.setContentDescription(buttonRightFirst);
        rightSecondButton.setContentDescription(buttonRightSecond);
        rightThirdButton.setContentDescription(buttonRightThird);
    }

    public ActionBarMode getMode() {
        return this.mode;
    }

    /**
     * Returns the count text set by setSelectedCountText, which is empty when the count is 0.
     */
    public String getSelectedText() {
        return (String) textSelected.getText();
    }

    public String getTitle() {
        return titleText.getText().toString();
    }

    /**
     * Resolves the string resource, then applies the mode and the title the same way
     * setModeWithTitle does.
     */
    public void setModeWithTitleRes(ActionBarMode mode, int titleText) {
        setModeWithTitle(mode, getContext().getString(titleText));
    }

    /**
     * Unlike setMode, this also replaces the title text.
     */
    public void setModeWithTitle(ActionBarMode mode, String title) {
        setModeIcon(mode);
        setTitle(title);
    }

    /**
     * Protected, so subclasses can show the same tooltip for other anchors.
     */
    protected void showTooltip(View anchorView, int margin) {
        Toast toast = createTooltip(anchorView, margin);
        toast.show();
    }

    @Override
    public void onClick(View v) {
        // Debounced taps are dropped before any toggle or event happens.
        if (!isClickAllowed()) return;
        int action;
        switch (v.getId()) {
            // Select-all label: toggles the box here, sends event 4, then announces the new state,
            // the delete-all label and the count description. It returns early so the code below
            // does not send a second event.
            case com.misalor.streaming.R.id.v_check:
                selectAllCheckBox.setChecked(!selectAllCheckBox.isChecked());
                setActionEvent(4);
                labelSelectAll.announceForAccessibility(
                        (selectAllCheckBox.isChecked() ? AppUtils.getLocalizedString(getContext(), "rk_accessibility_selected") : AppUtils.getLocalizedString(getContext(), "rk_accessibility_not_selected")) + ", " +
                                AppUtils.getLocalizedString(getContext(), "rk_term_delete_all_ui20_w") + ", " +
                                textSelected.getContentDescription()
                );
                return;
            // Events 0 to 3 go by position (back, then the first, second and third right buttons),
            // whatever icon the current mode gives each one.
            case com.misalor.streaming.R.id.btn_left:
                action = 0;
                break;
            case com.misalor.streaming.R.id.btn_right_first:
                action = 1;
                break;
            case com.misalor.streaming.R.id.btn_right_second:
                action = 2;
                break;
            case com.misalor.streaming.R.id.btn_right_third:
                action = 3;
                break;
            // Any other id sends no event.
            default:
                return;
        }
        setActionEvent(action);
    }

    @Override
    public boolean onLongClick(View v) {
        // Always true, even when debounced or for an unknown id, so a long press never also runs
        // onClick.
        boolean ret = true;
        if (!isClickAllowed()) return ret;
        switch (v.getId()) {
            // The tooltip's x offset grows with the frames to its right: 0 for the first button,
            // the first frame's width for the second, and both widths for the third.
            case R.id.btn_right_first:
                showTooltip(binding.firstIcon, 0);
                break;
            case R.id.btn_right_second:
                showTooltip(binding.secondIcon, binding.firstIconFrame.getWidth());
                break;
            case R.id.btn_right_third:
                showTooltip(binding.thirdIcon, binding.firstIconFrame.getWidth() + binding.secondIconFrame.getWidth());
                break;
            default:
                return ret;
        }
        return ret;
    }

    /**
     * Replaces any earlier listener; passing null stops events.
     */
    public void setActionBarListener(ActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Fires the box's change listener when the state differs, so the label description updates
     * too, but sends no action event.
     */
    public void setCheckedSelectAll(boolean checked) {
        this.selectAllCheckBox.setChecked(checked);
    }

    /**
     * Enables or disables only the image itself; its frame's visibility still follows the mode.
     */
    public void setEnabledBtnRight(boolean enabled) {
        if (rightButton != null)
            rightButton.setEnabled(enabled);
    }

    public void setEnabledBtnRightSecond(boolean enabled) {
        if (rightSecondButton != null) rightSecondButton.setEnabled(enabled);
    }

    public void setEnabledBtnRightThird(boolean enabled) {
        if (rightThirdButton != null) rightThirdButton.setEnabled(enabled);
    }

    /**
     * Keeps the current title; only the layout, descriptions and focus change.
     */
    public void setMode(ActionBarMode mode) {
        setModeIcon(mode);
    }

    @SuppressLint("StringFormatInvalid")
    public void setSelectedCountText(int count) {
        try {
            this.textSelected.setText(count != 0 ? String.valueOf(count) : "");
            this.textSelected.setContentDescription(String.format(AppUtils.getLocalizedString(getContext(), "rk_term_select_n_w"), String.valueOf(count)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores ids of 0 or below and leaves the title unchanged.
     */
    public void setTitle(int title) {
        if (title > 0) {
            String strTitle = getResources().getString(title);
            setTitle(strTitle);
        }
    }

    public void setTitle(String title) {
        this.titleText.setText(title);
    }

    /**
     * Changes the image's own visibility, not its frame's, so a later mode change does not reset
     * it.
     */
    public void setVisibilityBtnRight(int visibility) {
        if (rightButton != null)
            rightButton.setVisibility(visibility);
    }

    public void setVisibilityBtnRightSecond(int visibility) {
        if (rightSecondButton != null) rightSecondButton.setVisibility(visibility);
    }

    public void setVisibilityBtnRightThird(int visibility) {
        if (rightThirdButton != null) rightThirdButton.setVisibility(visibility);
    }

    /**
     * Receives the event numbers: 0 for back, 1 to 3 for the right buttons by position, and 4 for
     * the select-all label.
     */
    public interface ActionListener {
        void onActionEvent(int event);
    }

    /**
     * Each value is one layout set up in setModeIcon, and its name lists the buttons shown; for
     * example, BACK_TITLE_DELETE_HELP shows back, guide and delete.
     */
    public enum ActionBarMode {
        TITLE,
        TITLE_HELP,
        BACK_TITLE,
        BACK_TITLE_HELP,
        BACK_TITLE_DELETE_EDIT_HELP,
        BACK_TITLE_DELETE_HELP,
        BACK_TITLE_MORE_HELP,
        EDIT_SELECT_ALL_MODE,
        BACK_TITLE_CALL_HV_HELP
    }
}
