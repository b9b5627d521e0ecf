package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (not available here): one instance per application, it keeps
 * and logs the events it is given while collection is enabled, and sends nothing anywhere.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final Context context;
    private boolean collectionEnabled = true;
    public final List<Pair<String, Bundle>> events = new ArrayList<>();

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if ((instance == null) || (instance.context != app)) instance = new FirebaseAnalytics(app);
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (!collectionEnabled) return;
        events.add(new Pair<>(name, (params != null) ? new Bundle(params) : new Bundle()));
        Log.i("FirebaseAnalytics", "event " + name + " " + params);
    }
}
