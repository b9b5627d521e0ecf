/*
 * Opens SettingsActivity and works its first preference row, the analytics switch. The tests check
 * the shown switch state, the stored preference, Tracking.isEnabled and how many events
 * FirebaseAnalytics records. row() idles the main looper before reading child 0 so the list has
 * bound its rows.
 */
package com.cydevia.lagudadali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PreferenceFragmentCompat fragment;

    @Before
    public void openSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private View row() {
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getListView().getChildAt(0);
    }

    private void flip() {
        row().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shownOn() {
        return ((SwitchCompat) row().findViewById(android.support.v7.preference.R.id.switchWidget)).isChecked();
    }

    private boolean stored() {
        // The default of true matches the switch showing on before any click.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enable_analytics_fa", true);
    }

    /**
     * Sends one event and returns the running total, so the total rises only while tracking is on:
     * 1, still 1 after switching off, then 2 after switching back on.
     */
    private int events() {
        Analytics.trackEvent("Audio", "Play", "Audio499874");
        return FirebaseAnalytics.getInstance(app).events.size();
    }

    @Test
    public void switchTurnsAnalyticsOffAndOn() {
        assertEquals(app.getString(R.string.pref_analytics_title),
                ((TextView) row().findViewById(android.R.id.title)).getText().toString());
        assertTrue(shownOn());
        assertTrue(Tracking.isEnabled());
        assertEquals(1, events());

        flip();
        assertFalse(shownOn());
        assertFalse(Tracking.isEnabled());
        assertFalse(stored());
        assertEquals(1, events());

        flip();
        assertTrue(shownOn());
        assertTrue(Tracking.isEnabled());
        assertTrue(stored());
        assertEquals(2, events());
    }

    @Test
    public void nextStartAppliesTheSwitchedChoice() {
        flip();
        // Runs the application's onCreate again, as at a next start, to check that it applies the
        // stored choice.
        app.onCreate();
        assertFalse(Tracking.isEnabled());
        flip();
        app.onCreate();
        assertTrue(Tracking.isEnabled());
    }
}
