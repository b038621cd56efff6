/*
 * Event bus request to decrypt a JSON object natively; its Response holds either the decrypted
 * text or an error code, with the other left null.
 */
package com.elrilio.android.model.eventbus;

import org.json.JSONObject;

public class NativeDataDecrypt {
    public NativeDataDecrypt(JSONObject dataJson) {
        this.dataJson = dataJson;
    }

    public JSONObject dataJson;

    public static class Response {
        public Response(String data) {
            this.data = data;
        }

        public Response(Integer error) {
            this.error = error;
        }

        public String data;
        public Integer error;
    }
}
