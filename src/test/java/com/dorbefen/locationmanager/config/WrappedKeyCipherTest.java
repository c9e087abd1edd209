package com.dorbefen.locationmanager.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrappedKeyCipherTest {

    @After
    public void tearDown() {
        WrappedKeyCipher.setProvider(null);
    }

    @Test
    public void aStringRoundTripsThroughTheInstalledProvider() throws Exception {
        WrappedKeyCipher.CachingKeyProvider provider = new WrappedKeyCipher.CachingKeyProvider();
        WrappedKeyCipher.setProvider(provider);
        WrappedKeyCipher cipher = new WrappedKeyCipher();
        String sealed = cipher.encrypt("secret");
        assertNotEquals("secret", sealed);
        assertTrue(provider.getAccessCount() > 0);

        WrappedKeyCipher fresh = new WrappedKeyCipher();
        assertEquals("secret", fresh.decrypt(cipher.getWrappedKey(), sealed));
    }

    @Test(expected = WrappedKeyCipher.MissingWrappingKeyException.class)
    public void decryptWithoutTheWrappingKeyFails() throws Exception {
        WrappedKeyCipher.CachingKeyProvider provider = new WrappedKeyCipher.CachingKeyProvider();
        WrappedKeyCipher.setProvider(provider);
        WrappedKeyCipher cipher = new WrappedKeyCipher();
        String sealed = cipher.encrypt("secret");
        provider.clearKey();
        new WrappedKeyCipher().decrypt(cipher.getWrappedKey(), sealed);
    }
}
