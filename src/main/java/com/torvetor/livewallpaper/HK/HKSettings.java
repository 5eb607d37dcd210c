/*
 * Shows the preference screen inflated from R.xml.hksettings and stores its values in the shared
 * preferences file named by HelloKittyLWP.SHARED_PREFS_NAME.
 */
package com.torvetor.livewallpaper.HK;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, named in xml/hk.xml. It writes the preferences that
 * HKEngine reads and listens to.
 */
public class HKSettings extends PreferenceActivity {

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The file name is set before the screen is inflated, so the preferences bind to that file
        // and not to the activity's default one.
        getPreferenceManager().setSharedPreferencesName(HelloKittyLWP.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.hksettings);
    }
}
