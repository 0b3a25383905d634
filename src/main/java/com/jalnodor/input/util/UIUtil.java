package com.jalnodor.input.util;

import android.content.Context;

public class UIUtil {
    /**
     * Converts dp to pixels by the display's density.
     */
    public static float convertDpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
