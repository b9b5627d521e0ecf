package com.cydevia.lagudadali;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
        // The XML is added first so the preferences exist when PreferenceBinder.bind runs.
        a(R.xml.one_signal_preferences);

        PreferenceBinder.bind(this);
    }
}
