/*
 * Opens the user guide list screen, then rebinds its layout through data binding. It checks the
 * action bar title, the five row views, and a row label that appears only after the main looper
 * runs.
 */
package com.misalor.streaming.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import com.misalor.streaming.R;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.homeguard.guide.GuideListActivity;
import com.misalor.streaming.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideListBindingTest {
    @Test
    public void setContentViewBindsTheLayoutWiresTheActionBarAndLabelsOnTheNextFrame() {
        GuideListActivity screen = Robolectric.buildActivity(GuideListActivity.class).setup().get();
        String title = AppUtils.getLocalizedString(screen, "RK_UX30_HOMEGUARD_USER_GUIDE_TITLE");
        assertEquals(title, ((ActionBarView) screen.findViewById(R.id.action_bar)).getTitle());

        // Inflates the layout again as the activity's content, so the lookups below find the
        // binding's views.
        GuideListBinding binding = DataBindingUtil.setContentView(screen, R.layout.activity_user_guide_homeguard_list);
        assertTrue(binding instanceof GuideListBindingImpl);
        LinearLayout[] rows = {binding.aboutLayout, binding.useLayout, binding.locationLayout, binding.photoLayout, binding.cautionLayout};
        int[] ids = {R.id.tv_about, R.id.tv_use, R.id.tv_location, R.id.tv_photo, R.id.tv_caution};
        for (int i = 0; i < ids.length; i++) {
            // Each binding field must be the very view found by its id.
            assertSame(screen.findViewById(ids[i]), rows[i]);
        }
        assertTrue(screen.findViewById(R.id.action_bar) instanceof ActionBarView);

        TextView about = (TextView) binding.aboutLayout.getChildAt(0);
        // The label is still empty right after binding; idling the looper runs the posted work
        // that sets it.
        assertEquals("", about.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        String label = AppUtils.getLocalizedString(screen, "RK_UX30_HOMEGUARD_GUIDE_TITLE");
        // Keeps a blank lookup from letting the final equality pass trivially.
        assertFalse(label.isEmpty());
        assertEquals(label, about.getText().toString());
    }
}
