package com.cydevia.lagudadali;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

import a.a.a.a_2;
import a.a.a.e;

public class AndromoApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources resources;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Opting out disables Tracking and stores enable_analytics_fa as false, but skips the stored
     * flag if appContext is still null. Opting in never writes the flag back to true.
     */
    static void setAnalyticsOptOut(boolean optOut) {
        if (optOut) {
            Tracking.disable();
            if (appContext != null) {
                Context context = appContext;
                SharedPreferences mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (mDefaultSharedPreferences != null) {
                    SharedPreferences.Editor edit = mDefaultSharedPreferences.edit();
                    edit.putBoolean("enable_analytics_fa", false);
                    edit.apply();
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
        // MultiDex.install must follow super.attachBaseContext, because it needs the attached base
        // context.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both statics are set before AppInitializer.init, so anything it calls can already use
        // getAppContext().
        resources = getResources();
        appContext = getApplicationContext();

        AppInitializer.init(this);

        a_2 appRater = a_2.a(this);
        appRater.c = 1;
        appRater.d = 0;
        appRater.e_3 = 7;
        appRater.b_3.g_3 = R.string.rate_popup_text;
        SharedPreferences sharedPreferences = appRater.a_5.getSharedPreferences("android_rate_pref_file", 0);
        // Record the install date on first launch
        if (sharedPreferences.getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor edit_1 = e.a(appRater.a_5);
            edit_1.putLong("android_rate_install_date", new Date().getTime());
            edit_1.apply();
        }
        Context rateContext = appRater.a_5;
        // This writes one more than e.c returns on every onCreate, so once per process start.
        int n = e.c(appRater.a_5) + 1;
        SharedPreferences.Editor edit_2 = e.a(rateContext);
        edit_2.putInt("android_rate_launch_times", n);
        edit_2.apply();

        StartupServices.start(this);
    }
}
