package com.fq.orgenpesona;

import android.content.Context;

/**
 * Titles of the app's activities, parallel to the activity_000_classes array.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of entry index of activity_000_classes, or the app label for -1.
     */
    public static String get(Context context, int index) {
        if (index == -1) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getResources().getStringArray(R.array.activity_000_titles)[index];
    }
}
