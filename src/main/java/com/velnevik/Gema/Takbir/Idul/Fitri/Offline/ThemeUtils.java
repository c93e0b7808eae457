/*
 * Small helpers that resolve attributes through a context's theme, following references through to
 * their resources.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colors and styles read from the current theme.
 */
public class ThemeUtils {
    /** The color of a theme attribute. */
    static int resolveColor(Context context, int attrId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        // A reference is loaded as a color resource; an inline color value comes back in data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    static int themeAttr(Context context, int attrId) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrId, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int styleResId) {
        // Wraps the context so that lookups use the given style on top of its own theme.
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The primary text color of a themed context. */
    static int foregroundColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The color as the theme shows it disabled: with the theme's disabled alpha. */
    static int blend(Context themed, int color) {
        TypedValue value = new TypedValue();
        // Falls back to half alpha when the theme has no disabledAlpha; an opaque alpha of 255 at
        // 0.5 becomes 128 after rounding.
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
