/*
 * Checks that Persistence keeps settings per signed-in user under Robolectric. Values saved after
 * saveUserApiId come back when that same id is saved again. Another id sees the defaults:
 * validation off, 60 s duration, EULA not accepted. A second test ties isValidationRequired to
 * that user's switch, background time and duration.
 */
package com.telvilix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telvilix.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = TestApp.class)
public class PersistenceTest {
    /**
     * Robolectric gives each test a fresh application, so values saved in one test do not carry
     * into the other.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAreKeptPerSignedInUser() {
        Persistence.saveUserApiId(mContext, "ann");
        Persistence.saveValidateOnResume(mContext, true);
        Persistence.saveBackgroundDuration(mContext, 15);
        Persistence.saveEulaAccepted(mContext, true);

        // Switching to "bob" must hide ann's values and show the defaults.
        Persistence.saveUserApiId(mContext, "bob");
        assertFalse(Persistence.getValidateOnResume(mContext));
        assertEquals(60, Persistence.getBackgroundDuration(mContext));
        assertFalse(Persistence.getEulaAccepted(mContext));

        Persistence.saveUserApiId(mContext, "ann");
        assertTrue(Persistence.getValidateOnResume(mContext));
        assertEquals(15, Persistence.getBackgroundDuration(mContext));
        assertTrue(Persistence.getEulaAccepted(mContext));
    }

    @Test
    public void validationOnResumeFollowsTheSignedInUsersDuration() {
        Persistence.saveUserApiId(mContext, "cat");
        Persistence.saveBackgroundDuration(mContext, 30);
        // The app went to the background 45 s ago against a 30 s duration. Once validation is
        // switched on, 45 > 30, so it is required.
        Persistence.saveBackgroundTime(mContext, System.currentTimeMillis() - 45_000);
        // Off: never required
        assertFalse(Persistence.isValidationRequired(mContext));

        Persistence.saveValidateOnResume(mContext, true);
        assertTrue(Persistence.isValidationRequired(mContext));

        // Dan waits 60 s by default, so 45 s in the background is not enough
        Persistence.saveUserApiId(mContext, "dan");
        Persistence.saveValidateOnResume(mContext, true);
        assertFalse(Persistence.isValidationRequired(mContext));
    }
}
