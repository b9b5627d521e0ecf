package com.cydevia.lagudadali;

import android.app.Application;
import android.support.v7.preference.PreferenceManager;

/**
 * Applies the stored analytics choice at start-up ("enable_analytics_fa", on by default).
 */
final class AppInitializer {

    static void init(Application application) {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(application)
                .getBoolean("enable_analytics_fa", true);
        AndromoApplication.setAnalyticsOptOut(!enabled);
    }
}
