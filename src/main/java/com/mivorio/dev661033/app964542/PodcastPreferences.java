/*
 * Reads the player type from the default shared preferences and falls back to STREAM when none is
 * stored.
 */
package com.mivorio.dev661033.app964542;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings the stations read when they start.
 */
public final class PodcastPreferences {

  private static final String PREF_PLAYER_TYPE = "player_type";

  private PodcastPreferences() {
  }

  public static PlayerType getPlayerType(Context context) {
    String name = PreferenceManager.getDefaultSharedPreferences(context)
        .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
    // A stored name that matches no PlayerType constant makes valueOf throw
    // IllegalArgumentException.
    return PlayerType.valueOf(name);
  }
}
