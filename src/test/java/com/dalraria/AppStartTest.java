/*
 * Checks under Robolectric that the application is CustomApplication, that a fresh install reports
 * first run, and that PreferenceUtil round-trips a value, before clearing the first-run flag.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;


import com.dalraria.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void freshInstallIsFirstRunAndKeepsValuesEncrypted() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CustomApplication);
        assertTrue(PreferenceUtil.IsFirstRunning());

        PreferenceUtil.setValue("USERNAME", "alice");
        assertEquals("alice", PreferenceUtil.getValue("USERNAME", ""));
        SharedPreferences raw = app.getSharedPreferences("APXRTT", Context.MODE_PRIVATE);
        // Looking for both key and value in the raw preferences confirms PreferenceUtil stores
        // neither in plain form.
        assertFalse(raw.getAll().containsKey("USERNAME"));
        assertFalse(raw.getAll().containsValue("alice"));

        PreferenceUtil.clearFirstRunning();
        assertFalse(PreferenceUtil.IsFirstRunning());
    }
}
