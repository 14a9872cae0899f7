package com.miritix.alanjackson;

import android.content.Context;

/**
 * The app's name as the launcher shows it.
 */
final class AppName {
    private AppName() { }

    /** The string resource of the app's name. */
    static int getId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    static String get(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
