/*
 * Keeps one static FirebaseAnalytics handle whose presence is the on/off state: enable sets it and
 * turns collection on, disable turns collection off and clears it.
 */
package com.cydevia.lagudadali;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Switches analytics collection on and off for the whole app.
 */
final class Tracking {

    private static FirebaseAnalytics analytics;

    static void enable(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.setAnalyticsCollectionEnabled(true);
    }

    static void disable() {
        if (analytics != null) analytics.setAnalyticsCollectionEnabled(false);
        analytics = null;
    }

    static boolean isEnabled() {
        return analytics != null;
    }
}
