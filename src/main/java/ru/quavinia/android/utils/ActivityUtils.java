/*
 * Converts dp to pixels by screen density, rounding: 10 dp at 2.75 gives 28.
 */
package ru.quavinia.android.utils;

import android.content.Context;

public class ActivityUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
