/*
 * Sets a view's content description, or a text view's text, from a string treated as a
 * localization key. AppUtils.getLocalizedString is asked for that key, and when it returns null or
 * empty the original string is used unchanged. A null locString throws at toString.
 */
package com.misalor.streaming.ui.custom;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.misalor.streaming.util.AppUtils;

public class ContentTextHelper {

    public static void setLocalizedContentDescription(View view, CharSequence locString) {
        Context context = view.getContext();
        String localizedDescription = AppUtils.getLocalizedString(context, locString.toString());
        if (TextUtils.isEmpty(localizedDescription)) {
            localizedDescription = locString.toString();
        }
        view.setContentDescription(localizedDescription);
    }

    public static void setLocalizedText(TextView view, CharSequence locString) {
        Context context = view.getContext();
        String localizedText = AppUtils.getLocalizedString(context, locString.toString());
        if (TextUtils.isEmpty(localizedText)) {
            localizedText = locString.toString();
        }
        view.setText(localizedText);
    }
}
