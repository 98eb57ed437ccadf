/*
 * Checks that Settings titles the version preference with the app name plus " Version 1.0", and
 * that clearing each of the five notification checkboxes stores false.
 */
package com.galmemex.jci.dalseojc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The notification switches and the version title. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    @Test
    @SuppressWarnings("deprecation")
    public void showsVersionAndStoresSwitchesWherePushReadsThem() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(settings.getString(R.string.app_name) + " Version 1.0", settings.findPreference("version_info_pre").getTitle().toString());
        for (String key : new String[] {"noti_notice_pre", "noti_community_pre", "noti_talk_pre", "noti_vib_pre", "noti_snd_pre"}) {
            ((CheckBoxPreference) settings.findPreference(key)).setChecked(false);
            // The file is the package name plus "_preferences" in mode 0 (private); reading with a
            // default of true means false can only come from a stored value.
            assertFalse(settings.getSharedPreferences(settings.getPackageName() + "_preferences", 0).getBoolean(key, true));
        }
    }
}
