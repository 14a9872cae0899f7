/*
 * Reads the chosen player type from the default shared preferences, where it is stored by enum
 * name under player_type.
 */
package com.miritix.alanjackson;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
final class PodcastPreferences {
    private PodcastPreferences() { }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("player_type", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType falls back to STREAM, as does a missing
        // setting.
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
