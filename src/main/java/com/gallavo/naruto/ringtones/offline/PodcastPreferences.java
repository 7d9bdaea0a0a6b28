/*
 * Holds static lookups only. The private constructor prevents instances, and the context argument
 * is never read.
 */
package com.gallavo.naruto.ringtones.offline;

import android.content.Context;

/** Playback preferences that the screens read on every start. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** No setting chooses another player, so every screen streams. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
