package com.cydevia.lagudadali;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends app events to the analytics service while tracking is enabled.
 */
final class Analytics {

    static FirebaseAnalytics firebaseAnalytics;

    static void trackEvent(String category, String action, String label) {
        if (!Tracking.isEnabled() || (firebaseAnalytics == null)) return;
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        firebaseAnalytics.logEvent(category, params);
    }
}
