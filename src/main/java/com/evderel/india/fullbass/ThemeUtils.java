package com.evderel.india.fullbass;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the current theme points at, or 0. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The background colour of a toolbar theme overlay, falling back to the screen's colorPrimary. */
    static int getThemeValue(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.colorBackground});
        try {
            return a.getColor(0, getThemeColor(context, R.attr.colorPrimary));
        } finally {
            a.recycle();
        }
    }

    /** A colour attribute of the current theme, or black when it has none. */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.BLACK;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** Near-white on a dark colour and near-black on a light one. */
    static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? 0xDFFFFFFF : 0xDF000000;
    }

    /** The two colours mixed half and half, channel by channel. */
    static int blendColor(int a, int b) {
        return Color.argb((Color.alpha(a) + Color.alpha(b)) / 2, (Color.red(a) + Color.red(b)) / 2,
                (Color.green(a) + Color.green(b)) / 2, (Color.blue(a) + Color.blue(b)) / 2);
    }
}
