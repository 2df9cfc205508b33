package com.ralronia.aegis.player;

import android.content.Context;

import com.ralronia.aegis.core.analytics.AnalyticsFactory;

/**
 * Static helpers for player callers.
 */
public final class Util {

    /**
     * Retrieve unique analytics ID of the player.
     *
     * @param   context     A Context instance.
     * @return an analytics ID.
     */
    public static String getAnalyticsID(Context context) {
        // The ID comes from AnalyticsFactory. This class stores nothing.
        return AnalyticsFactory.getViewerId(context);
    }

}
