/*
 * Maps inflated data-binding layouts to their binding classes. A static table turns each layout
 * resource id into a local number from 1 to 17. getDataBinder looks the id up, checks the root
 * view's tag against the expected layout tag, and constructs the matching binding, throwing when
 * the tag does not match. Ids outside the table yield null, so other mappers, such as the one
 * returned by collectDependencies, can handle them. The multi-view, tag-to-id and BR-name lookups
 * return fixed empty results.
 */
package com.misalor.streaming;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.library.baseAdapters.DataBinderMapperImpl;

import com.misalor.streaming.binding.CleanModeBinding;
import com.misalor.streaming.binding.DummyPopupCleanModeBindingImpl;
import com.misalor.streaming.binding.EditTitleBarBindingImpl;
import com.misalor.streaming.binding.GuideListBindingImpl;
import com.misalor.streaming.binding.HomeGuardBindingImpl;
import com.misalor.streaming.binding.HomeGuardGuideBinding;
import com.misalor.streaming.binding.HomeGuardLocationGuideBinding;
import com.misalor.streaming.binding.HomeGuardSafetyGuideBinding;
import com.misalor.streaming.binding.HomeGuardSetLocationBinding;
import com.misalor.streaming.binding.HomeGuardSetLocationNoDescBinding;
import com.misalor.streaming.binding.HomeGuardUseGuideBinding;
import com.misalor.streaming.binding.HomePhotoGuideBinding;
import com.misalor.streaming.binding.HomeViewBindingImpl;
import com.misalor.streaming.binding.LocationGuideBinding;
import com.misalor.streaming.binding.PhotoListBinding;
import com.misalor.streaming.binding.PhotoViewBinding;
import com.misalor.streaming.binding.ReservationBinding;
import com.misalor.streaming.binding.ReservationDayBinding;

import java.util.ArrayList;
import java.util.List;

public class LayoutBinderMapper extends DataBinderMapper {
  /**
   * The initial capacity of 17 matches the number of entries put below. Adding a layout needs a
   * new entry here and a new case in getDataBinder with the same number.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(17);

  static {
      layoutIds.put(R.layout.activity_home_guard, 1);
      layoutIds.put(R.layout.activity_home_view, 2);
      layoutIds.put(R.layout.activity_photo_confirm, 3);
      layoutIds.put(R.layout.activity_photo_list, 4);
      layoutIds.put(R.layout.activity_reservation, 5);
      layoutIds.put(R.layout.activity_set_location, 6);
      layoutIds.put(R.layout.activity_user_guide_homeguard_1_about, 7);
      layoutIds.put(R.layout.activity_user_guide_homeguard_2_use, 8);
      layoutIds.put(R.layout.activity_user_guide_homeguard_3_location, 9);
      layoutIds.put(R.layout.activity_user_guide_homeguard_4_photo, 10);
      layoutIds.put(R.layout.activity_user_guide_homeguard_5_caution, 11);
      layoutIds.put(R.layout.activity_user_guide_homeguard_list, 12);
      layoutIds.put(R.layout.view_action_bar, 13);
      layoutIds.put(R.layout.view_dummy_popup_clean_mode_layout, 14);
      layoutIds.put(R.layout.view_popup_clean_mode_layout, 15);
      layoutIds.put(R.layout.view_reservation_day, 16);
      layoutIds.put(R.layout.view_user_guide_homeguard_3_location, 17);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
      ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
      result.add(new DataBinderMapperImpl());
      return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // SparseIntArray.get returns 0 for an absent key, so 0 means the layout is not in the table
    // and the method falls through to return null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A null tag throws before any case is tried, because every case decides by comparing the
      // tag string.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Binding class names do not follow the layout names. For example, activity_photo_confirm
      // builds PhotoViewBinding and view_action_bar builds EditTitleBarBindingImpl, so find a
      // layout by its case rather than by its binding's name.
      switch(localizedLayoutId) {
        case  1: {
          // Tags take the form layout/<name>_0. A view inflated from another resource, or a tag of
          // another type, fails equals and falls through to the throw.
          if ("layout/activity_home_guard_0".equals(tag)) {
            return new HomeGuardBindingImpl(bindingComponent, view);
          }
          // A known layout with an unexpected tag throws here rather than returning null, so it is
          // never handed to another mapper.
          throw new IllegalArgumentException("The tag for activity_home_guard is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/activity_home_view_0".equals(tag)) {
            return new HomeViewBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_home_view is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/activity_photo_confirm_0".equals(tag)) {
            return new PhotoViewBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_photo_confirm is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/activity_photo_list_0".equals(tag)) {
            return new PhotoListBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_photo_list is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/activity_reservation_0".equals(tag)) {
            return new ReservationBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_reservation is invalid. Received: " + tag);
        }
        case  6: {
          // activity_set_location has two variants. The layout-land tag is checked first and
          // builds the no-description binding; the default layout tag builds the full one, and any
          // other tag throws.
          if("layout-land/activity_set_location_0".equals(tag)) {
            return new HomeGuardSetLocationNoDescBinding(bindingComponent, view);
          }
          if ("layout/activity_set_location_0".equals(tag)) {
            return new HomeGuardSetLocationBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_set_location is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/activity_user_guide_homeguard_1_about_0".equals(tag)) {
            return new HomeGuardGuideBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_user_guide_homeguard_1_about is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/activity_user_guide_homeguard_2_use_0".equals(tag)) {
            return new HomeGuardUseGuideBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_user_guide_homeguard_2_use is invalid. Received: " + tag);
        }
        case  9: {
          if ("layout/activity_user_guide_homeguard_3_location_0".equals(tag)) {
            return new HomeGuardLocationGuideBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_user_guide_homeguard_3_location is invalid. Received: " + tag);
        }
        case  10: {
          if ("layout/activity_user_guide_homeguard_4_photo_0".equals(tag)) {
            return new HomePhotoGuideBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_user_guide_homeguard_4_photo is invalid. Received: " + tag);
        }
        case  11: {
          if ("layout/activity_user_guide_homeguard_5_caution_0".equals(tag)) {
            return new HomeGuardSafetyGuideBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_user_guide_homeguard_5_caution is invalid. Received: " + tag);
        }
        case  12: {
          if ("layout/activity_user_guide_homeguard_list_0".equals(tag)) {
            return new GuideListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_user_guide_homeguard_list is invalid. Received: " + tag);
        }
        case  13: {
          if ("layout/view_action_bar_0".equals(tag)) {
            return new EditTitleBarBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for view_action_bar is invalid. Received: " + tag);
        }
        // The dummy and real clean-mode popups get separate bindings,
        // DummyPopupCleanModeBindingImpl here and CleanModeBinding in case 15, chosen by layout id
        // alone.
        case  14: {
          if ("layout/view_dummy_popup_clean_mode_layout_0".equals(tag)) {
            return new DummyPopupCleanModeBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for view_dummy_popup_clean_mode_layout is invalid. Received: " + tag);
        }
        case  15: {
          if ("layout/view_popup_clean_mode_layout_0".equals(tag)) {
            return new CleanModeBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for view_popup_clean_mode_layout is invalid. Received: " + tag);
        }
        case  16: {
          if ("layout/view_reservation_day_0".equals(tag)) {
            return new ReservationDayBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for view_reservation_day is invalid. Received: " + tag);
        }
        // This view layout builds LocationGuideBinding, separate from the activity layout in case
        // 9, which builds HomeGuardLocationGuideBinding.
        case  17: {
          if ("layout/view_user_guide_homeguard_3_location_0".equals(tag)) {
            return new LocationGuideBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for view_user_guide_homeguard_3_location is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for ids with no table entry, since every numbered case either returns or
    // throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    if(layoutIds.get(layoutId) > 0) {
      if(views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Always 0, so no tag string resolves to a layout here.
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Always null, so this mapper translates no BR id to a name.
    return null;
  }
}
