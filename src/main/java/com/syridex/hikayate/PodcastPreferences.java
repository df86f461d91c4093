package com.syridex.hikayate;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
final class PodcastPreferences {
    /** Preference key of the player type, a PlayerType name. */
    private static final String PLAYER_TYPE_KEY = "playerType";

    private PodcastPreferences() {
    }

    /**
     * @return the chosen player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
