package com.elrilio.android.utils;

import android.util.Base64;

import com.elrilio.android.model.Credentials;
import com.elrilio.android.model.eventbus.AccountItem;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Decrypts documents made by the Stanford JavaScript Crypto Library's sjcl.encrypt: a key from
 * PBKDF2-HMAC-SHA256 and AES in CCM mode.
 */
public class SJCLDecryptor {

    /**
     * Returns the plaintext, or null when the key is wrong or the text is not such a document.
     */
    public static String decrypt(String password, String sjclDocument) {
        try {
            JSONObject document = new JSONObject(sjclDocument);
            if (!"ccm".equals(document.optString("mode", "ccm")))
                return null;

            byte[] iv = Base64.decode(document.getString("iv"), Base64.DEFAULT);
            byte[] salt = Base64.decode(document.getString("salt"), Base64.DEFAULT);
            byte[] ct = Base64.decode(document.getString("ct"), Base64.DEFAULT);
            byte[] adata = Base64.decode(document.optString("adata", ""), Base64.DEFAULT);
            int iter = document.optInt("iter", 10000);
            int ks = document.optInt("ks", 128);
            int ts = document.optInt("ts", 64);

            PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
            generator.init(password.getBytes(StandardCharsets.UTF_8), salt, iter);
            KeyParameter key = (KeyParameter) generator.generateDerivedParameters(ks);

            // The length field takes L bytes, 2 unless the text needs more; the nonce is the rest
            // of the 15 bytes.
            int plainLength = ct.length - ts / 8;
            int lengthBytes = 2;
            while (lengthBytes < 4 && (plainLength >>> (8 * lengthBytes)) != 0)
                lengthBytes++;
            byte[] nonce = Arrays.copyOf(iv, Math.min(iv.length, 15 - lengthBytes));

            CCMBlockCipher cipher = new CCMBlockCipher(new AESEngine());
            cipher.init(false, new AEADParameters(key, ts, nonce, adata));
            byte[] plain = new byte[cipher.getOutputSize(ct.length)];
            int length = cipher.processBytes(ct, 0, ct.length, plain, 0);
            length += cipher.doFinal(plain, length);

            return new String(plain, 0, length, StandardCharsets.UTF_8);
        } catch (JSONException | InvalidCipherTextException | RuntimeException ex) {
            return null;
        }
    }

    /**
     * The key of the user's own documents: the first half of the hex SHA-512 of password +
     * username, whose second half LibsodiumDecryptor uses.
     */
    public static String createSjclPassword(String username, String password) {
        return Cryptor.computeSha512((password + username).getBytes(StandardCharsets.UTF_8)).substring(0, 64);
    }

    /**
     * Decrypts the web app's stored rows ({id, key, value.rev, doc: {owner, _id, _rev, data}},
     * data being the SJCL document) into account items with plain passwords. Rows that do not
     * decrypt, or whose _meta.type is not type (AccountItem.ACCOUNT_MODEL_TYPE when null), are
     * left out. Returns null when the array cannot be read.
     */
    public static LinkedList<AccountItem> decryptStoredAccounts(String accountsJson, Credentials credentials, String type) {
        if (type == null)
            type = AccountItem.ACCOUNT_MODEL_TYPE;

        try {
            JSONArray rows = new JSONArray(accountsJson);
            String sjclPassword = createSjclPassword(credentials.username, credentials.password);
            LinkedList<AccountItem> accountItems = new LinkedList<>();

            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                JSONObject doc = row.getJSONObject("doc");
                String plainData = decrypt(sjclPassword, doc.get("data").toString());
                if (plainData == null)
                    continue;

                JSONObject data = new JSONObject(plainData);
                JSONObject meta = data.optJSONObject("_meta");
                if (meta == null)
                    meta = new JSONObject();
                if (meta.has("type") && !type.equals(meta.getString("type")))
                    continue;

                JSONObject value = row.optJSONObject("value");
                JSONArray categories = data.optJSONArray("categories");
                JSONArray oldPasswords = data.optJSONArray("oldPasswords");

                accountItems.add(new AccountItem(
                        data.optString("url", null),
                        data.optString("username", null),
                        data.optString("password", null),
                        null,
                        null,
                        row.optString("id", null),
                        row.optString("key", null),
                        value == null ? null : value.optString("rev", null),
                        doc.optString("owner", null),
                        doc.optString("_id", null),
                        doc.optString("_rev", null),
                        data.optString("icon", null),
                        data.optString("notes", null),
                        categories == null ? null : categories.toString(),
                        data.has("lastUsedAt") ? data.getLong("lastUsedAt") : null,
                        data.has("lastPasswordUpdate") ? data.getLong("lastPasswordUpdate") : null,
                        meta.optString("type", null),
                        meta.has("createdAt") ? meta.getLong("createdAt") : null,
                        meta.has("updatedAt") ? meta.getLong("updatedAt") : null,
                        data.has("favorite") ? data.getBoolean("favorite") : null,
                        data.has("subdomainOnly") ? data.getBoolean("subdomainOnly") : null,
                        oldPasswords == null ? null : oldPasswords.toString(),
                        null));
            }

            return accountItems;
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
