/*
 * Encrypts a shared-account document for one user with LibsodiumDecryptor and checks that
 * decryptAccountsToModel restores it for the same credentials and returns null for others. The
 * credentials are static state set by setCredentials, used by both encrypt and decrypt.
 */
package com.elrilio.android.utils;

import com.elrilio.android.model.eventbus.SharedAccountItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.LinkedList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LibsodiumDecryptorTest {

    /**
     * Builds one row as the server would send it: an _id, an owner and the encrypted document in
     * cryptedData.
     */
    private static JSONArray sealedFor(String username, String password) throws Exception {
        LibsodiumDecryptor.setCredentials(username, password);
        return new JSONArray().put(new JSONObject().put("_id", "s1").put("owner", "x")
                .put("cryptedData", LibsodiumDecryptor.encrypt("{\"url\":\"https://s.example\",\"owner\":\"y\"}")));
    }

    @Test
    public void decryptsBoxesSealedForTheUserAndDropsTheListOtherwise() throws Exception {
        JSONArray accounts = sealedFor("dave", "pw");
        LinkedList<SharedAccountItem> items = LibsodiumDecryptor.decryptAccountsToModel(accounts);
        assertEquals("s1", items.get(0).accountId);
        JSONObject document = new JSONObject(items.get(0).json);
        assertEquals("https://s.example", document.getString("url"));
        // The owner comes from the decrypted document ("y"), not from the row ("x"), and
        // cryptedData is left out.
        assertEquals("y", document.getString("owner"));
        assertEquals(false, document.has("cryptedData"));

        LibsodiumDecryptor.setCredentials("dave", "other");
        // With a wrong password the whole list is null, not a list with the failing row skipped.
        assertNull(LibsodiumDecryptor.decryptAccountsToModel(accounts));
    }
}
