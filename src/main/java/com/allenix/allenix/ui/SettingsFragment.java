/*
 * Shows the settings screen from the preferences XML, fills in the version summary and hides the
 * admin category in non-admin builds. While the fragment is resumed it listens for preference
 * changes and restarts the AllenixManager scan when the admin-messages-only setting changes.
 */
package com.allenix.allenix.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.allenix.allenix.BuildConfig;
import com.allenix.allenix.R;
import com.allenix.allenix.components.AllenixManager;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener{

    @Override
    public void onResume() {
        super.onResume();
        getView().setBackgroundColor(Color.parseColor("#DDDDDD"));
        // Registered in onResume and removed in onPause, so changes are handled only while the
        // screen is in front.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.settings);
        // Preferences must be loaded before any findPreference call below can find them.
        addPreferencesFromResource(R.xml.preferences);

        PreferenceScreen ps = (PreferenceScreen) findPreference(getString(R.string.pref_key_screen));

        Preference versionPref = findPreference(getString(R.string.pref_key_version));
        if (versionPref != null) {
            // Produces text such as "<versionName> Build <versionCode>" from the build constants.
            versionPref.setSummary(BuildConfig.VERSION_NAME + " Build " + BuildConfig.VERSION_CODE);
        }

        // Enable admin category only if the app is admin build
        boolean admin = getActivity().getResources().getBoolean(R.bool.admin);
        // The admin flag comes from a boolean resource, so builds differ by resources, not code.
        if (!admin) {
            PreferenceCategory adminCategory
                    = (PreferenceCategory) findPreference(getString(R.string.pref_key_admin_category));
            ps.removePreference(adminCategory);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys are compared case-insensitively, and any other key is ignored.
        if (key.equalsIgnoreCase(getString(R.string.pref_key_admin_messages_only))) {
            AllenixManager.getInstance().restartScan();
        }
    }
}
