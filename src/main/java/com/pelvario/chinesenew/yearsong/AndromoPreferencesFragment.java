/*
 * Preference screen fragment whose onCreatePreferences adds nothing, so it shows no preferences of
 * its own.
 */
package com.pelvario.chinesenew.yearsong;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

}
