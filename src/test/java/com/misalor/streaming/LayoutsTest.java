package com.misalor.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Every layout whose view classes are in the build inflates under the app's theme. Add a
     * screen's layouts here when its classes enter the build.
     */
    @Test
    public void layoutsInflate() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        int[] layouts = {
                R.layout.activity_intro, R.layout.bottom_sheet_list_view, R.layout.bottom_sheet_list_view_item,
                R.layout.dev_simple_spinner_item, R.layout.dialog_button, R.layout.dialog_create_map,
                R.layout.dialog_homeguard_location_guide, R.layout.dialog_loading, R.layout.row_photo_list,
                R.layout.view_command_bottom_button, R.layout.view_contained_button,
                R.layout.view_dummy_popup_clean_mode_layout, R.layout.view_homeview_top_button,
                R.layout.view_homeview_top_indicator, R.layout.view_reservation_day, R.layout.view_toast,
                R.layout.view_toast_action_item, R.layout.view_user_guide_homeguard_3_location,
        };
        for (int layout : layouts) {
            FrameLayout parent = new FrameLayout(context);
            inflater.inflate(layout, parent, true);
            assertEquals(context.getResources().getResourceEntryName(layout), 1, parent.getChildCount());
        }

        // The bottom sheet's list gets its layout manager from the layout.
        View sheet = inflater.inflate(R.layout.bottom_sheet_list_view, null);
        assertNotNull(((RecyclerView) sheet.findViewById(R.id.bottomsheet_list)).getLayoutManager());
    }
}
