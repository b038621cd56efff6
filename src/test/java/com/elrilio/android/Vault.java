package com.elrilio.android;

import com.elrilio.android.utils.LibsodiumDecryptor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The test vault (resources/vault): SJCL documents made by sjcl, and the page's side of it. */
public final class Vault {
    public static JSONObject load() {
        try (InputStream in = Vault.class.getResourceAsStream("/vault/vault.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException ex) {
            throw new AssertionError(ex);
        }
    }

    /** The page's raw rows: the own accounts of vault.json and one shared account sealed for the user. */
    static String rawDatabaseData() throws JSONException {
        JSONObject vault = load();
        LibsodiumDecryptor.setCredentials(vault.getString("username"), vault.getString("password"));
        JSONObject shared = new JSONObject()
                .put("_id", "shared-1")
                .put("cryptedData", LibsodiumDecryptor.encrypt(
                        "{\"url\":\"https://shared.example.net\",\"username\":\"carol\",\"password\":\"pw-shared\",\"oldPasswords\":[\"x\"]}"));
        return vault.getJSONArray("rows").put(shared).toString();
    }

    /** A string as the WebView hands back a page's string result: JSON-encoded as JSON.stringify does. */
    static String jsonString(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The single string argument of a script such as window.f("..."), unescaped. */
    static String argument(String script) {
        String body = script.substring(script.indexOf("(\"") + 2, script.lastIndexOf("\")"));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\\') {
                c = body.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(body.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n') {
                    c = '\n';
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
