/*
 * Decrypts fixtures from Vault with SJCLDecryptor: a single document with a page key, and the
 * stored account rows with the user's credentials. The checks cover a wrong key, a changed
 * ciphertext and input that is not JSON, each giving null.
 */
package com.elrilio.android.utils;

import com.elrilio.android.Vault;
import com.elrilio.android.model.Credentials;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SJCLDecryptorTest {

    @Test
    public void decryptsOnlyIntactDocumentsWithTheRightKey() throws Exception {
        String document = Vault.load().getString("pageDocument");
        assertEquals("page secret", SJCLDecryptor.decrypt("page-key", document));
        assertNull(SJCLDecryptor.decrypt("wrong-key", document));

        JSONObject tampered = new JSONObject(document);
        String ct = tampered.getString("ct");
        // Changes the first ciphertext character between A and B, so the document still parses but
        // its content no longer matches and decryption fails.
        tampered.put("ct", (ct.charAt(0) == 'A' ? "B" : "A") + ct.substring(1));
        assertNull(SJCLDecryptor.decrypt("page-key", tampered.toString()));
        assertNull(SJCLDecryptor.decrypt("page-key", "not a document"));
    }

    @Test
    public void storedAccountsKeepTheirFieldsAndLeaveOutOtherTypes() throws Exception {
        JSONObject vault = Vault.load();
        Credentials credentials = new Credentials(vault.getString("username"), vault.getString("password"));
        // The third argument is left null here.
        var accounts = SJCLDecryptor.decryptStoredAccounts(vault.getJSONArray("rows").toString(), credentials, null);
        // Only two rows come back as accounts; rows of other types are left out.
        assertEquals(2, accounts.size());
        var first = accounts.get(0);
        // Joins thirteen fields into one string so one assertion checks them all in order.
        assertEquals("acc-1 1-acc-1 alice acc-1 alice https://example.com pw-one 5 6 true Account 10 20",
                String.join(" ", first.accountId, first.rev, first.owner, first._accountId, first.email, first.url,
                        first.plainPass, "" + first.lastUsedAt, "" + first.lastPasswordUpdate, "" + first.favorite,
                        first.type, "" + first.createdAt, "" + first.updatedAt));
        assertEquals("[\"pw-old\"]", first.plainOldPasswordsJson);
        // A string that is not a JSON array gives null.
        assertNull(SJCLDecryptor.decryptStoredAccounts("not an array", credentials, null));
    }
}
