/*
 * Makes the enable_analytics_fa preference switch the analytics opt-out as soon as it changes;
 * bind needs that preference to be in the fragment already.
 */
package com.cydevia.lagudadali;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Joins the settings screen's preferences to the code that acts on them.
 */
final class PreferenceBinder {

    static void bind(PreferenceFragmentCompat fragment) {
        fragment.findPreference("enable_analytics_fa").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The new value is the enabled state, so checking it clears the opt-out;
                        // returning true lets the preference store the value.
                        AndromoApplication.setAnalyticsOptOut(!(Boolean) newValue);
                        return true;
                    }
                });
    }
}
