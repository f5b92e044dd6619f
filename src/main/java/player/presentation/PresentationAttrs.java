package player.presentation;

import com.misalor.streaming.R;

/**
 * Holds the styleable attribute array for PresentationView and pv_enable's index in it.
 */
public final class PresentationAttrs {
    public static final int PresentationView_pv_enable = 0x00000000;
    public static final int[] PresentationView = new int[] {
            R.attr.pv_enable
    };
}
