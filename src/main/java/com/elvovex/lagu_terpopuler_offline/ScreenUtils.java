/*
 * Static helpers that read the display width and the column-adjust flag from a Context's
 * resources, so callers and tests take both from one place.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.content.Context;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Whether ColumnGridLayoutManager adjusts its span count to the list's width
     * (res/values/bools.xml).
     */
    static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adjust_columns);
    }
}
