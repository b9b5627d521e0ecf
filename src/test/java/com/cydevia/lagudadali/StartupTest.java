package com.cydevia.lagudadali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import hotchemi.android.rate.AppRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private int events() {
        Analytics.trackEvent("Audio", "Play", "Audio499874");
        return FirebaseAnalytics.getInstance(app).events.size();
    }

    @Test
    public void ratePromptCountsLaunches() {
        // AppRate keeps the first test's context in a singleton: start this app afresh without it.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", 0);
        rate.edit().clear().commit();
        // A second onCreate on the same application acts as a second launch: the rate preferences
        // survive, so the count goes from 1 to 2.
        app.onCreate();
        long installed = rate.getLong("android_rate_install_date", 0);
        assertNotEquals(0, installed);
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));
        app.onCreate();
        assertEquals(2, rate.getInt("android_rate_launch_times", 0));
        // The install date is written only on the first launch and is not overwritten by later
        // launches.
        assertEquals(installed, rate.getLong("android_rate_install_date", 0));
    }

    @Test
    public void startupAppliesStoredAnalyticsChoice() {
        // With no stored choice, startup leaves tracking on.
        assertTrue(Tracking.isEnabled());
        assertEquals(1, events());
        assertEquals("Play", FirebaseAnalytics.getInstance(app).events.get(0).second.getString("action"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_analytics_fa", false).commit();
        // Startup reads the stored false and turns collection off.
        app.onCreate();
        assertFalse(Tracking.isEnabled());
        // Still 1: the earlier event stays in the list and the new one is dropped.
        assertEquals(1, events());
    }

    @Test
    public void optOutStoresChoiceAndStopsEvents() {
        AndromoApplication.setAnalyticsOptOut(true);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enable_analytics_fa", true));
        // Zero events: the event logged by events() after opt-out is not kept.
        assertEquals(0, events());
        AndromoApplication.setAnalyticsOptOut(false);
        assertEquals(1, events());
    }

    @Test
    public void startupStartsCacheService() {
        // Startup has already run before the test body, so the first service it started is at the
        // head of the started-service queue.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("com.cydevia.lagudadali.AudioCache.action.START", intent.getAction());
        assertEquals(AudioCacheService.class.getName(), intent.getComponent().getClassName());
    }
}
