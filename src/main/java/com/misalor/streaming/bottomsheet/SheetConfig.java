/*
 * Holds the settings a ListBottomSheet applies when it builds its dialog: title, draggability,
 * rows and listeners. copyTo moves each field from the Builder's instance into the sheet's own. It
 * assigns references, so the list and listeners end up shared by both configs.
 */
package com.misalor.streaming.bottomsheet;

import android.view.View;

import java.util.ArrayList;

public class SheetConfig {
    String title;
    boolean draggable;
    ArrayList<SheetItem> items;
    SheetListAdapter.OnItemClickListener selectionListener;
    String deviceId;
    View.OnClickListener topClickListener;
    View.OnClickListener middleClickListener;
    View.OnClickListener bottomClickListener;

    public void copyTo(SheetConfig sheetConfig) {
        sheetConfig.title = title;
        sheetConfig.draggable = draggable;
        sheetConfig.items = items;
        sheetConfig.selectionListener = selectionListener;
        sheetConfig.deviceId = deviceId;
        sheetConfig.topClickListener = topClickListener;
        sheetConfig.middleClickListener = middleClickListener;
        sheetConfig.bottomClickListener = bottomClickListener;
    }
}
