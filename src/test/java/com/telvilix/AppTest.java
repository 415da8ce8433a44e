/*
 * Checks that starting the application under Robolectric leaves its process-wide statics set (the
 * feature set, the user agent, the bitmap cache). It also checks that the encryption helper turns
 * a login string into a different ciphertext that decrypts back to the same text.
 */
package com.telvilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.telvilix.util.EncryptionManager;
import com.telvilix.util.Features;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startInitialisesFeaturesAndEncryption() {
        assertNotNull(Features.getInstance());
        assertNotNull(App.sUserAgent);
        assertNotNull(App.sBitmapLruCache);
        String secret = EncryptionManager.encrypt("johndoe||demo1234");
        assertNotNull(secret);
        assertNotEquals("johndoe||demo1234", secret);
        assertEquals("johndoe||demo1234", EncryptionManager.decrypt(secret));
    }
}
