/*
 * Shows the app's preference screen using the saved full-screen and orientation settings, which
 * are read once in onCreate. While in the foreground it listens for preference changes and keeps
 * the summaries of the font-size and orientation list preferences showing their selected labels.
 * The listener is registered in onResume and removed in onPause, so it never stays attached while
 * the screen is paused.
 */
package com.selretro.gflashplus;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

public class EditPreferencesActivity extends PreferenceActivity implements
        OnSharedPreferenceChangeListener {

    private SharedPreferences prefs;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Window flags and orientation come from stored values before the preferences are
        // inflated. Changing these settings on this screen only updates their summaries, not this
        // activity's window.
        if (prefs.getBoolean(getResources().getString(
                R.string.pref_full_screen), false)) {
            // tell android we're full screen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        String lockOrientationMode = prefs.getString(getResources().getString(
                R.string.pref_lock_orientation), "auto");
        // Any other value, including the default "auto", lets the sensor choose the orientation.
        if ("landscape".equals(lockOrientationMode)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("portrait".equals(lockOrientationMode)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        addPreferencesFromResource(R.xml.preferences);

    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onResume() {
        super.onResume();

        // Summaries are refreshed on every resume because the listener is off while paused;
        // without this, changes made meanwhile would leave stale labels.
        setFontSizeSummary();
        setOrientationModeSummary();

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPause() {
        super.onPause();

        // Unregister the listener while paused
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        if (key.equals(getResources().getString(R.string.pref_font_size))) {
            setFontSizeSummary();
        } else if (key.equals(getResources().getString(
                R.string.pref_lock_orientation))) {
            setOrientationModeSummary();
        }
    }

    private void setFontSizeSummary() {
        ListPreference fontSizePref = (ListPreference) getPreferenceScreen()
                .findPreference(
                        getResources().getString(R.string.pref_font_size));
        // getEntry returns the display label for the stored value, not the value itself, and
        // returns null when the value matches no entry.
        fontSizePref.setSummary(fontSizePref.getEntry());
    }

    private void setOrientationModeSummary() {
        ListPreference orientationModePref = (ListPreference) getPreferenceScreen()
                .findPreference(
                        getResources().getString(
                                R.string.pref_lock_orientation));
        orientationModePref.setSummary(orientationModePref.getEntry());
    }

}
