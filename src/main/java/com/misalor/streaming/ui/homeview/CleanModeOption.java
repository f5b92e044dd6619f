package com.misalor.streaming.ui.homeview;

/**
 * One option switch of the clean-mode popup: its shown name, its command type (REPEAT, TURBO,
 * SMART_TURBO, LIGHT) and whether the robot reports it on.
 */
public class CleanModeOption {
    private final String name;
    private final String type;
    private final boolean checked;

    public CleanModeOption(String name, String type, boolean checked) {
        this.name = name;
        this.type = type;
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isChecked() {
        return checked;
    }
}
