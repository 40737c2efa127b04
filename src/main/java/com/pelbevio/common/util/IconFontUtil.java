/*
 * Resolves a font asset name to a Typeface through one process-wide cache, then walks the given
 * view tree and applies that Typeface to each TextView it finds. setIconFont is the one entry
 * point; the five other public methods forward to it with the same arguments.
 */
package com.pelbevio.common.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets an icon font from assets (e.g. "iconfont_pelbevio.ttf") on a TextView, or on every TextView
 * inside a ViewGroup. Each font is loaded once and cached. A font that can't be loaded, or a null
 * view, leaves the views unchanged.
 */
public class IconFontUtil {

    /**
     * Keyed by asset name and guarded only by getTypeface being synchronized; entries are never
     * removed, so each distinct name loads at most once per process once it succeeds.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static void setIconFont(Context context, View view, String fontAsset) {
        Typeface typeface = getTypeface(context, fontAsset);
        if (typeface != null) {
            applyToViews(view, typeface);
        }
    }

    public static void applyIconFont(Context context, View view, String fontAsset) {
        setIconFont(context, view, fontAsset);
    }

    public static void applyFont(Context context, View view, String fontAsset) {
        setIconFont(context, view, fontAsset);
    }

    public static void applyTypeface(Context context, View view, String fontAsset) {
        setIconFont(context, view, fontAsset);
    }

    public static void setFont(Context context, View view, String fontAsset) {
        setIconFont(context, view, fontAsset);
    }

    public static void setTypeface(Context context, View view, String fontAsset) {
        setIconFont(context, view, fontAsset);
    }

    /**
     * A null context or a null or empty name returns null before the cache is touched. A load that
     * throws is not cached, so the next call for that name tries again.
     */
    private static synchronized Typeface getTypeface(Context context, String fontAsset) {
        if (context == null || fontAsset == null || fontAsset.length() == 0) return null;
        Typeface typeface = typefaces.get(fontAsset);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontAsset);
                typefaces.put(fontAsset, typeface);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return typeface;
    }

    /**
     * A TextView is checked first, so subclasses such as Button or EditText also get the font.
     * Views that are neither a TextView nor a ViewGroup, such as an ImageView, are skipped, and
     * the recursion goes as deep as the view tree.
     */
    private static void applyToViews(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyToViews(group.getChildAt(i), typeface);
            }
        }
    }
}
