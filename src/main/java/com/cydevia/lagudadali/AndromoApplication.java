/*
 * Application subclass that sets up the app process. It installs MultiDex when the base context is
 * attached. In onCreate it keeps the application context and resources in static fields, then runs
 * AppInitializer, sets up the rate prompt and starts StartupServices. setAnalyticsOptOut switches
 * tracking on or off through Tracking and Analytics using the stored context.
 */
package com.cydevia.lagudadali;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {

    /**
     * Null until onCreate runs; getAppContext and setAnalyticsOptOut both read it.
     */
    private static Context appContext;
    private static Resources resources;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Opting out stores false under "enable_analytics_fa" only when the context is already set.
     * Opting in enables Tracking and replaces Analytics.firebaseAnalytics, but it writes no
     * preference.
     */
    static void setAnalyticsOptOut(boolean optOut) {
        if (optOut) {
            Tracking.disable();
            if (appContext != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("enable_analytics_fa", false);
                    editor.apply();
                }
            }
        } else {
            Tracking.enable(appContext);
            Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        appContext = getApplicationContext();

        AppInitializer.init(this);

        // Records the install date on first launch and one more launch on every onCreate.
        AppRate.with(this).setInstallDays(1).setLaunchTimes(0)
                .setRemindInterval(7).setMessage(R.string.rate_popup_text).monitor();

        StartupServices.start(this);
    }
}
