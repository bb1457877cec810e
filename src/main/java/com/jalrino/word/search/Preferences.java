package com.jalrino.word.search;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: theme, reversed words, letter size and language.
 */
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
