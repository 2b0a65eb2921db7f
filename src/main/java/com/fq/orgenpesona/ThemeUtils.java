package com.fq.orgenpesona;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour the theme gives attr, or 0 when unset.
     */
    public static int getColorAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource id the theme gives attr, or 0 when unset.
     */
    public static int getResourceAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The primary and secondary text colours of the context's theme with themeRes laid over it,
     * as a theme overlay such as the toolbar's applies them; 0 for an unset colour.
     */
    public static int[] getThemeColors(Context context, int themeRes) {
        Context themed = new ContextThemeWrapper(context, themeRes);
        return new int[]{
            getColorAttr(themed, android.R.attr.textColorPrimary),
            getColorAttr(themed, android.R.attr.textColorSecondary)};
    }

    public static int getPrimaryColor(int[] colors) {
        return colors[0];
    }

    /**
     * The secondary colour, or fallback when the theme sets none.
     */
    public static int getSecondaryColor(int[] colors, int fallback) {
        return colors[1] != 0 ? colors[1] : fallback;
    }
}
