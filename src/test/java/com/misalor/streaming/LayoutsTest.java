/*
 * Inflates each layout file found in the module's res/layout directory under the app theme and
 * requires exactly one view per layout. It then checks that the bottom sheet list gets its layout
 * manager from its XML.
 */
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

    /** Every layout of the app inflates under the app's theme. */
    @Test
    public void layoutsInflate() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The path is relative to the working directory, and list() returns null when the
        // directory is missing, which then fails at files.length.
        String[] files = new java.io.File("src/main/res/layout").list();
        int[] layouts = new int[files.length];
        for (int i = 0; i < files.length; i++) {
            // An unknown name gives id 0, and inflate then throws.
            layouts[i] = context.getResources().getIdentifier(files[i].replace(".xml", ""), "layout", context.getPackageName());
        }
        for (int layout : layouts) {
            FrameLayout parent = new FrameLayout(context);
            inflater.inflate(layout, parent, true);
            // The layout's entry name is the failure message; a merge root with several children
            // would also fail this count.
            assertEquals(context.getResources().getResourceEntryName(layout), 1, parent.getChildCount());
        }

        // The bottom sheet's list gets its layout manager from the layout.
        View sheet = inflater.inflate(R.layout.bottom_sheet_list_view, null);
        assertNotNull(((RecyclerView) sheet.findViewById(R.id.bottomsheet_list)).getLayoutManager());
    }
}
