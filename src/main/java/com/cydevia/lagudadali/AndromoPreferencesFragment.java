/*
 * Builds the settings screen from the one_signal_preferences XML, then hands the fragment to
 * PreferenceBinder once those preferences exist.
 */
package com.cydevia.lagudadali;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.one_signal_preferences);

        PreferenceBinder.bind(this);
    }
}
