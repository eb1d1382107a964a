/*
 * Reads screen size facts from the context's resources.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that the layout managers use.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean isTablet(Context context) {
        // Masks the size bits of screenLayout, so both large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
