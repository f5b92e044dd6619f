/*
 * One row of the sheet list. The adapter shows the title, shows an icon only when description is
 * non-null, and shows a radio button when checkable is set; checked starts false.
 */
package com.misalor.streaming.bottomsheet;

public class SheetItem {
    String title;
    String description;
    boolean checkable;
    boolean checked;

    public SheetItem(String title) {
        this(title, null, false);
    }

    public SheetItem(String title, String description, Boolean checkable) {
        this.title = title;
        this.description = description;
        this.checkable = checkable;
        checked = false;
    }

    public boolean isChecked() {
        return checked;
    }
}
