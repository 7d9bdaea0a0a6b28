/*
 * Wraps theme attribute and style lookups so that callers get plain colors with fallbacks instead
 * of handling unresolved attributes. A caller can resolve a toolbar theme with getThemeResId, read
 * its text colors with getTextColors, and then derive an active color with getDefaultColor and a
 * dimmed one with getInactiveColor. getColor resolves a single color attribute directly.
 */
package com.gallavo.naruto.ringtones.offline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colors from the app's theme and from the toolbar theme it names. */
public final class ThemeUtils {

    /** Color used when no toolbar theme gives one. */
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The style resource the theme attribute points at, or 0 when it is not set. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute that points at a style yields that
        // style's id rather than the reference itself.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The primary text colors of a style, or null when it has none. */
    public static ColorStateList getTextColors(Context context, int themeResId) {
        // The typed array must be recycled, so the finally block runs after the color list has
        // been read and is being returned.
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary});
        try {
            return array.getColorStateList(0);
        } finally {
            array.recycle();
        }
    }

    public static int getDefaultColor(ColorStateList colors) {
        return colors != null ? colors.getDefaultColor() : DEFAULT_COLOR;
    }

    /** The disabled shade of the colors, or the active color when they have none. */
    public static int getInactiveColor(ColorStateList colors, int activeColor) {
        if (colors == null) {
            return activeColor;
        }
        // Looks up the state set with enabled negated, which is the disabled state. A list with no
        // entry for that state gives activeColor back.
        return colors.getColorForState(new int[] {-android.R.attr.state_enabled}, activeColor);
    }

    /** The color a theme attribute resolves to, or the default color when it is not set. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return DEFAULT_COLOR;
    }
}
