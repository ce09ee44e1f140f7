package com.taltevia.sportmagazine.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the reader set the new-issue notification and auto-download preferences that PushReceiver
 * reads from the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
