package com.elrilio.android.utils;

import com.elrilio.android.model.eventbus.SharedAccountItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.libsodium.jni.NaCl;
import org.libsodium.jni.Sodium;
import org.libsodium.jni.crypto.Hash;
import org.libsodium.jni.encoders.Encoder;

/**
 * Keys and credentials are static, so every caller shares one set and setCredentials replaces it
 * for all of them.
 */
@Deprecated
public class LibsodiumDecryptor {

	//static fields
	private static Sodium _sodium     = null;
	private static byte[] _privateKey = null;
	private static byte[] _publicKey  = null;
	private static String _username   = null;
	private static String _password   = null;

	private static Sodium sodium() {
		return (null == _sodium) ? (_sodium = NaCl.sodium()) : _sodium;
	}

	/**
	 * Initiates keyPair from username and password
	 */
	private static void initKeyPair() {

		byte[] hash     = new byte[32];
		// _password holds a 128-char hex SHA-512 digest. substring(64) keeps the last 64 hex
		// chars, which gives 64 ASCII bytes, and those bytes become the hash key.
		byte[] passwd   = _password.substring(64).getBytes();
		byte[] username = _username.getBytes();

		_publicKey = new byte[sodium().crypto_box_publickeybytes()];
		_privateKey = new byte[sodium().crypto_box_secretkeybytes()];

		// The 32-byte hash is keyed by passwd over the username. The same username and password
		// always produce the same hash and therefore the same key pair.
		sodium().crypto_generichash(hash, hash.length, username, username.length, passwd, passwd.length);
		sodium().crypto_box_seed_keypair(_publicKey, _privateKey, hash);
	}

	/**
	 * Decrypts LibSoduim encrypted string with provided keyPair
	 *
	 * @param cryptedHex String with encrypted data
	 * @return String - decrypted data
	 */
	public static String decrypt(String cryptedHex) {

		byte[] cipher    = Encoder.HEX.decode(cryptedHex);
		// The plaintext is 48 bytes shorter than the sealed box. Input under 48 bytes throws here,
		// before the credential check.
		byte[] message   = new byte[ cipher.length - 48 ];

		// Callers that parse the result as JSON fail on this empty string.
		if ( !checkCredentials() )
			return "";

		// A box that does not open with this key pair gives the same empty string.
		if (sodium().crypto_box_seal_open(message, cipher, cipher.length, _publicKey, _privateKey) != 0)
			return "";
		return Encoder.RAW.encode(message);
	}

	/**
	 * Encrypts data with username and password
	 *
	 * @param message String with data to encrypt
	 * @return String - encrypted data
	 */
	public static String encrypt(String message) {

		byte[] msg    = Encoder.RAW.decode(message);
		byte[] cipher = new byte[msg.length + 48]; // sodium.CRYPTO_BOX_SEALBYTES

		// Needs setCredentials to have run first, because _publicKey is used without a check.
		sodium().crypto_box_seal(cipher, msg, msg.length, _publicKey);
		return Encoder.HEX.encode(cipher);
	}

	/**
	 * Sets credentials for decrypting
	 *
	 * @param username String with plain user name
	 * @param password String with plain password
	 */
	public static void setCredentials(String username, String password) {

		// Order is password then username. Swapping the order changes the digest and every derived
		// key.
		String passwordAndUsername = password + username;
		_username = username;
		_password = new Hash().sha512(passwordAndUsername, Encoder.HEX);

		initKeyPair();
	}

	/**
	 * Returns true when username and password are set.
	 *
	 * @return boolean _username and _password are set
	 */
	public static boolean checkCredentials() {
		// True if either field is set. setCredentials always sets both.
		return ((_username == null && _password == null) ? false : true);
	}

	private static String[] getKeys(JSONObject jObject) {

		List<String> keyList = new ArrayList<>();
		Iterator<String> iterator = jObject.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			keyList.add(key);
		}

		return keyList.toArray(new String[keyList.size()]);
	}

	/**
	 * Takes JSON with encrypted accounts in cryptedData, decrypts and return List of SharedAccountItem
	 *
	 * @param jsonAccountsArray JSONArray
	 * @return List<SharedAccountItem>
	 */
	public static LinkedList<SharedAccountItem> decryptAccountsToModel(JSONArray jsonAccountsArray) {

		// Any failing entry, such as a missing object or JSON that won't parse, drops the whole
		// list and the method returns null rather than a partial list.
		try {
			LinkedList<SharedAccountItem> sharedAccountItems = new LinkedList<>();

			for (int i = 0; i < jsonAccountsArray.length(); i++) {
				JSONObject jAccount    = jsonAccountsArray.optJSONObject(i);
				String     cryptedData = jAccount.optString("cryptedData");
				String     account     = decrypt(cryptedData);

				JSONObject jDecrypt = new JSONObject(account);
				// Starts from a copy of the outer fields. Decrypted fields then overwrite any
				// outer fields with the same name.
				JSONObject jObject  = new JSONObject(jAccount, getKeys(jAccount));
				for (String key : getKeys(jDecrypt)) {
					jObject.put(key, jDecrypt.get(key));
				}
				jObject.remove("cryptedData");

				sharedAccountItems.add(new SharedAccountItem(jObject.optString("_id"), jObject.toString()));
			}

			return sharedAccountItems;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
