/*
 * Shows a list of items in a Material bottom sheet dialog and reports which row the user picks.
 * The Builder fills its own SheetConfig, and build() copies that into a fresh sheet, so settings
 * must be in place before the dialog is created. onCreateDialog inflates the layout, wires a
 * RecyclerView to a SheetListAdapter and then applies the config in setupContent. A row tap goes
 * from the adapter's listener to the config's selection listener, and then the sheet dismisses
 * itself. The window is kept out of accessibility while it is built and is switched back on when
 * the dialog shows.
 */
package com.misalor.streaming.bottomsheet;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.misalor.streaming.R;
import com.misalor.streaming.util.AppUtils;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class ListBottomSheet extends BottomSheetDialogFragment {

    TextView titleView;
    RecyclerView recyclerView;
    BottomSheetDialog sheetDialog;
    LinearLayout content, handleLayout;
    private SheetListAdapter adapter;
    /**
     * Starts as an empty SheetConfig. Builder.build() overwrites its fields through copyTo, and
     * setupContent reads it when the dialog is built.
     */
    private SheetConfig config;

    public ListBottomSheet() {
        config = new SheetConfig();
    }

    /**
     * Needs titleView, handleLayout and adapter, which onCreateDialog looks up or creates before
     * calling this. contentView is the inflated layout; its parent is the container the sheet
     * behavior is attached to.
     */
    private void setupContent(View contentView) {
        if (config == null) {
            return;
        }
        // A null or empty title uses GONE, so the title row takes no space at all.
        if (TextUtils.isEmpty(config.title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(config.title);
        }

        // A draggable sheet keeps the handle's space with INVISIBLE and shows the handle only when
        // the sheet is fully expanded. A fixed sheet removes the handle with GONE.
        if (config.draggable) {
            setHandleVisibility(View.INVISIBLE);

            // setContentView placed the inflated view inside the sheet container, so the behavior
            // is looked up on the parent and not on the view itself.
            View view = (View) contentView.getParent();
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(view);
            behavior.setPeekHeight(BottomSheetBehavior.PEEK_HEIGHT_AUTO);
            behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }

                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // The hidden state is ignored, so while the sheet leaves, the handle keeps the
                    // visibility it last had.
                    if (BottomSheetBehavior.STATE_HIDDEN != newState) {
                        setHandleVisibility(BottomSheetBehavior.STATE_EXPANDED == newState ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            });
        } else {
            setHandleVisibility(View.GONE);
        }
        // setItems copies the rows into the adapter's own list but does not redraw;
        // notifyDataSetChanged below does that.
        adapter.setItems(config.items);
        adapter.setOnItemClickListener(new SheetListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The caller's listener gets the position before dismiss() runs.
                if (config.selectionListener != null)
                    config.selectionListener.onItemClick(position);
                dismiss();
            }
        });
        adapter.notifyDataSetChanged();
    }

    private void setHandleVisibility(int visible) {
        handleLayout.setVisibility(visible);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The superclass builds a BottomSheetDialog, which is what this cast relies on.
        sheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        View view = View.inflate(requireContext(), R.layout.bottom_sheet_list_view, null);

        sheetDialog.setContentView(view);

        content = view.findViewById(R.id.bottomsheet);
        handleLayout = view.findViewById(R.id.bottomsheet_handler);
        titleView = view.findViewById(R.id.bottomsheet_title);

        recyclerView = view.findViewById(R.id.bottomsheet_list);
        adapter = new SheetListAdapter(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL));

        // Runs after the adapter is attached, because setupContent hands the items to it.
        setupContent(view);
        // Keeps screen readers from announcing the window while it is still being set up. onShow
        // turns this back on.
        sheetDialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        sheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The first row may not be laid out yet, so it can be null. When it exists, a
                // hover-enter event points accessibility services at it.
                View child = recyclerView.getLayoutManager().findViewByPosition(0);
                if (child != null) {
                    int androidVersion = Build.VERSION.SDK_INT;
                    child.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                }
                sheetDialog.getWindow().getDecorView().setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                // The dimmed area outside the sheet gets a spoken label built from two localized
                // strings, so it is announced as something that closes the sheet.
                final View dimView = sheetDialog.getWindow().getDecorView()
                        .findViewById(R.id.touch_outside);
                dimView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                dimView.setContentDescription(AppUtils.getLocalizedString(requireContext(), "RK_ACCESSIBILITY_DRAW_CLOSER")
                        +", "+AppUtils.getLocalizedString(requireContext(), "rk_accessibility_button"));
            }
        });
        return sheetDialog;
    }

    /**
     * Each build() returns a new sheet holding a copy of the current settings. Because copyTo
     * assigns references, the items list and the listener are shared with every sheet built.
     */
    public static class Builder {
        private final SheetConfig config;

        public Builder() {
            this.config = new SheetConfig();
        }

        public ListBottomSheet build() {
            ListBottomSheet sheet = new ListBottomSheet();
            this.config.copyTo(sheet.config);
            return sheet;
        }

        public Builder setSelectionListener(SheetListAdapter.OnItemClickListener listener) {
            this.config.selectionListener = listener;
            return this;
        }

        public Builder setItems(ArrayList<SheetItem> items) {
            this.config.items = items;
            return this;
        }
    }
}
