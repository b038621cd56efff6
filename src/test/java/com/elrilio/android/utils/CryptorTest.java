/*
 * Runs Cryptor on the in-memory key store: it creates a PIN, saves credentials under it and checks
 * that only the right PIN loads them back. Each test makes a new Cryptor after saving, so the PIN
 * and credentials must come from storage and not from the first object.
 */
package com.elrilio.android.utils;

import android.content.Context;

import com.elrilio.android.model.Credentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CryptorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets PIN 1234 and saves bob/hunter2; both steps must report true.
     */
    private void createPinAndSave() {
        Cryptor cryptor = new Cryptor(context);
        assertTrue(cryptor.createNewPassword("1234", context));
        assertTrue(cryptor.saveCredentials(new Credentials("bob", "hunter2"), context));
    }

    @Test
    public void credentialsComeBackOnlyAfterTheRightPin() {
        createPinAndSave();
        Cryptor cryptor = new Cryptor(context);

        // A wrong PIN returns false and loads nothing, so loadCredentials gives null.
        assertFalse(cryptor.checkAndLoadPassword("4321", context));
        assertNull(cryptor.loadCredentials(context));

        assertTrue(cryptor.checkAndLoadPassword("1234", context));
        Credentials credentials = cryptor.loadCredentials(context);
        assertEquals("bob", credentials.username);
        assertEquals("hunter2", credentials.password);
    }

    @Test
    public void removePasswordForgetsThePin() {
        createPinAndSave();
        Cryptor cryptor = new Cryptor(context);
        assertTrue(cryptor.checkAndLoadPassword("1234", context));

        // After removal the stored credentials are gone and the old PIN is refused.
        assertTrue(cryptor.removePassword(context));
        assertNull(cryptor.loadCredentials(context));
        assertFalse(cryptor.checkAndLoadPassword("1234", context));
    }

    @Test
    public void noPinIsCreatedWhenTheKeyStoreCannotEncrypt() {
        // Without the AndroidOpenSSL provider encryption cannot run, and createNewPassword reports
        // false instead of throwing.
        Security.removeProvider("AndroidOpenSSL");
        assertFalse(new Cryptor(context).createNewPassword("1234", context));
    }
}
