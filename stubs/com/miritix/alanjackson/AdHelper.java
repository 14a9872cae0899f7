package com.miritix.alanjackson;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service: the screen's door to ads stays, and no ad is shown.
 */
final class AdHelper {
    private AdHelper() { }

    /** Would put a content ad into the layout; the stand-in leaves it empty. */
    static void loadContentAd(Activity activity, LinearLayout layout) { }

    /** Would fetch fresh ads when a screen comes back. */
    static void refresh() { }
}
