/*
 * Binds a layout whose root wraps one included guide layout and shows no text of its own. The
 * constructor registers the included GuideBaseBinding as a child. invalidateAll, executeBindings
 * and hasPendingBindings each handle this binding's own flag first and then pass through to that
 * child.
 */
package com.misalor.streaming.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.misalor.streaming.R;
import com.misalor.streaming.ui.homeguard.guide.GuideDetailActivity;

public class HomeGuardLocationGuideBinding extends HomeGuardLocationGuideBindingBase {

    private static final ViewDataBinding.IncludedLayouts INCLUDES;
    private static final SparseIntArray VIEW_IDS;

    static {
        // The root at slot 0 contains the include, and its binding fills slot 1, so mapBindings is
        // asked for two slots.
        INCLUDES = new ViewDataBinding.IncludedLayouts(2);
        INCLUDES.setIncludes(0, new String[]{"view_user_guide_homeguard_3_location"},
                new int[]{1}, new int[]{R.layout.view_user_guide_homeguard_3_location});
        VIEW_IDS = null;
    }

    private final LinearLayout root;

    private long dirtyFlags = -1;
    private final GuideBaseBinding locationBinding;

    public HomeGuardLocationGuideBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, INCLUDES, VIEW_IDS));
    }

    private HomeGuardLocationGuideBinding(
            DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);

        this.locationBinding = (GuideBaseBinding) bindings[1];
        // The field must be assigned and registered before invalidateAll runs, since invalidateAll
        // calls into locationBinding.
        setContainedBinding(this.locationBinding);

        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // No view here depends on the flag, so it is simply cleared and the included binding
            // does the work.
            dirtyFlags = 0;
        }
        executeBindingsOn(this.locationBinding);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the child counts as pending here.
        if (this.locationBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        this.locationBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public void setActivity(GuideDetailActivity activity) {
        this.activity = activity;
    }
}
