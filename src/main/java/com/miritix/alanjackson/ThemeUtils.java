package com.miritix.alanjackson;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and resources read from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() { }

    /** The resource an attribute of the theme names, or 0. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.resourceId != 0 ? value.resourceId : value.data : 0;
    }

    static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /** The primary colour of a theme or style. */
    static int getThemeColor(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = array.getColor(0, getAttrColor(context, R.attr.colorPrimary));
        array.recycle();
        return color;
    }

    /** Black on light colours, white on dark ones. */
    static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour at half strength, for controls that are off. */
    static int getInactiveColor(int themeColor, int activeColor) {
        return Color.argb(128, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
