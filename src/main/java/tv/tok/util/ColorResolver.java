/*
 * Thin wrappers over ContextCompat and single-attribute style lookups, plus locale accessors. Each
 * attribute reader obtains a one-element TypedArray for one attribute of a style resource, reads
 * index 0, and recycles the array in finally, so it is returned even if the read throws. The
 * locale pair covers the API 24 move from one locale to a locale list.
 */
package tv.tok.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * Reads colours, dimensions and drawables from resources and from single attributes of a style.
 */
public final class ColorResolver {

    private ColorResolver() {
    }

    public static int resolveColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    public static Drawable getDrawable(Context context, int drawableResId) {
        Drawable d = ContextCompat.getDrawable(context, drawableResId);
        // mutate gives the result its own state, so tint or alpha set on it does not spread to
        // other drawables from the same resource.
        return d != null ? d.mutate() : null;
    }

    public static boolean hasAttribute(Context context, int styleResId, int attr) {
        // Index 0 below is the single attribute requested in this array.
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[]{attr});
        try {
            return a.hasValue(0);
        } finally {
            a.recycle();
        }
    }

    public static int getColor(Context context, int styleResId, int attr, int defaultValue) {
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[]{attr});
        try {
            // defaultValue comes back when the style does not set the attribute.
            return a.getColor(0, defaultValue);
        } finally {
            a.recycle();
        }
    }

    public static float getDimension(Context context, int styleResId, int attr, float defaultValue) {
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[]{attr});
        try {
            return a.getDimension(0, defaultValue);
        } finally {
            a.recycle();
        }
    }

    public static int getInteger(Context context, int styleResId, int attr, int defaultValue) {
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[]{attr});
        try {
            return a.getInt(0, defaultValue);
        } finally {
            a.recycle();
        }
    }

    @SuppressWarnings("deprecation")
    public static Locale getLocale(Configuration config) {
        // From API 24 the configuration holds a locale list; its first entry is the primary
        // locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return config.getLocales().get(0);
        return config.locale;
    }

    public static void setLocale(Configuration config, Locale locale) {
        // On API 24 and later this also replaces the locale list with a list of just this locale.
        config.setLocale(locale);
    }
}
