/*
 * Shows the settings screen built from R.xml.preferences and, while the screen is in the
 * foreground, passes each change to a key starting with "pref_" on to the app's own service as a
 * broadcast. The listener is added in onResume and removed in onPause, so changes made while the
 * screen is paused send nothing.
 */
package com.pelrovik.volumepower;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Keys without the "pref_" prefix, such as stored running state or lists, are ignored and
        // send no broadcast.
        if (!key.startsWith("pref_")) {
            return;
        }
        Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
        // Limiting the broadcast to this package means only this app's own receivers get the
        // command.
        intent.setPackage(getPackageName());
        // Only pref_live asks the service for refresh_live; every other pref_ key asks for
        // refresh_values.
        intent.putExtra("command", key.equals("pref_live") ? "refresh_live" : "refresh_values");
        sendBroadcast(intent);
    }
}
