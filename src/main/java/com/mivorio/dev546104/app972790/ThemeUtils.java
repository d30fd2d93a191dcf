package com.mivorio.dev546104.app972790;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Theme look-ups for the screens' controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, 0 when the theme lacks it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour of a theme attribute. */
    public static int getAttrColor(Context context, int attr) {
        return firstColor(context.obtainStyledAttributes(new int[]{attr}));
    }

    /** The background colour of a theme (style resource). */
    public static int getThemeBackgroundColor(Context context, int themeRes) {
        return firstColor(context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.colorBackground}));
    }

    private static int firstColor(TypedArray a) {
        int color = a.getColor(0, 0xff000000);
        a.recycle();
        return color;
    }

    /** Light text on a dark background, dark text on a light one. */
    public static int getContrastColor(int backgroundColor) {
        return ColorUtils.calculateLuminance(backgroundColor) < 0.5 ? 0xdfffffff : 0xdf000000;
    }

    /** The colour halfway from color to the background, for controls that are off. */
    public static int getSecondaryColor(int backgroundColor, int color) {
        return ColorUtils.blendARGB(color, backgroundColor, 0.5f);
    }
}
