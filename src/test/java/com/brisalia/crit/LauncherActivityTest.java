/*
 * Checks the launch lock. A wrong password shows the error and stays on the screen; the right one
 * opens SettingsActivity with force_login set and finishes. A later launch skips the password
 * field and goes straight to settings. setUp clears the app's static singletons so that the test
 * starts as a fresh process would.
 */
package com.brisalia.crit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.brisalia.crit.activities.LauncherActivity;
import com.brisalia.crit.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcess();
    }

    @Test
    public void unlockAsksPasswordOnceThenSkipsTheScreen() {
        LauncherActivity first = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        EditText pass = first.findViewById(R.id.activity_launcher_pass);

        pass.setText("wrong");
        first.findViewById(R.id.activity_launcher_btn).performClick();
        assertEquals(first.getString(R.string.activity_launcher_error), pass.getError().toString());
        assertFalse(first.isFinishing());
        // No next activity means the wrong password started nothing.
        assertNull(shadowOf(first).getNextStartedActivity());

        pass.setText(Core.APP_PASSWORD);
        first.findViewById(R.id.activity_launcher_btn).performClick();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("force_login", false));
        assertTrue(first.isFinishing());

        // A second launcher in the same process has no password field, so the unlock outlived the
        // first activity.
        LauncherActivity second = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertNull(second.findViewById(R.id.activity_launcher_pass));
        assertEquals(SettingsActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
