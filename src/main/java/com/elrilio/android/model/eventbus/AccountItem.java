/*
 * Mutable holder for one account's full record, with plain and signed password variants, identity
 * and revision fields, and metadata. It can be built field by field or copied from another item.
 * createWebAppJsonString nests the fields into an id/key/value/doc structure; only the plain
 * password and plain old passwords go into that output, and the signed variants are left out.
 */
package com.elrilio.android.model.eventbus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountItem {
    public String url;
    public String email;
    public String plainPass;
    public String signPass;
    public String id;
    public String accountId;
    public String key;
    public String rev;
    public String owner;
    public String _accountId;
    public String _rev;
    public String icon;
    public String notes;
    public String type;
    /**
     * Primitive longs default to 0, while createdAt and updatedAt stay Long so they can be null.
     */
    public long lastUsedAt;
    public long lastPasswordUpdate;
    public Long createdAt;
    public Long updatedAt;
    public Boolean favorite;
    public Boolean subdomainOnly;
    public String categoriesJson;
    public String plainOldPasswordsJson;
    public String signOldPasswordsJson;

    public static final String ACCOUNT_MODEL_TYPE = "Account";

    public AccountItem() {

    }

    public AccountItem(String url,
                       String email,
                       String plainPass,
                       String signPass,
                       String id,
                       String accountId,
                       String key,
                       String rev,
                       String owner,
                       String accountId_,
                       String rev_,
                       String icon,
                       String notes,
                       String categoriesJson,
                       Long lastUsedAt,
                       Long lastPasswordUpdate,
                       String type,
                       Long createdAt,
                       Long updatedAt,
                       Boolean favorite,
                       Boolean subdomainOnly,
                       String plainOldPasswordsJson,
                       String signOldPasswordsJson
    ) throws JSONException {
        this.url = url;
        this.email = email;
        this.plainPass = plainPass;
        this.signPass = signPass;
        this.id = id;
        this.accountId = accountId;
        this.key = key;
        this.rev = rev;
        this.owner = owner;
        this._accountId = accountId_;
        this._rev = rev_;
        this.icon = icon;
        this.notes = notes;
        this.type = type;
        // A null timestamp becomes 0, so lastUsedAt and lastPasswordUpdate are never null after
        // this constructor.
        this.lastUsedAt = lastUsedAt == null ? 0 : lastUsedAt;
        this.lastPasswordUpdate = lastPasswordUpdate == null ? 0 : lastPasswordUpdate;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.favorite = favorite;
        this.subdomainOnly = subdomainOnly;
        this.categoriesJson = categoriesJson;
        this.plainOldPasswordsJson = plainOldPasswordsJson;
        this.signOldPasswordsJson = signOldPasswordsJson;
    }

    /**
     * Field-by-field copy that shares the same String and boxed references as the source, so the
     * two items start with identical field values.
     */
    public AccountItem(AccountItem accountItem) {
        this.url = accountItem.url;
        this.email = accountItem.email;
        this.plainPass = accountItem.plainPass;
        this.signPass = accountItem.signPass;
        this.id = accountItem.id;
        this.accountId = accountItem.accountId;
        this.key = accountItem.key;
        this.rev = accountItem.rev;
        this.owner = accountItem.owner;
        this._accountId = accountItem._accountId;
        this._rev = accountItem._rev;
        this.icon = accountItem.icon;
        this.notes = accountItem.notes;
        this.type = accountItem.type;
        this.lastUsedAt = accountItem.lastUsedAt;
        this.lastPasswordUpdate = accountItem.lastPasswordUpdate;
        this.categoriesJson = accountItem.categoriesJson;

        this.createdAt = accountItem.createdAt;
        this.updatedAt = accountItem.updatedAt;
        this.favorite = accountItem.favorite;
        this.subdomainOnly = accountItem.subdomainOnly;
        this.plainOldPasswordsJson = accountItem.plainOldPasswordsJson;
        this.signOldPasswordsJson = accountItem.signOldPasswordsJson;
    }

    /**
     * Matches only when the keyword equals the whole url, case-sensitive, so a keyword that is
     * just part of the url returns false; a null url throws NullPointerException.
     */
    public boolean matchSearch(String keyword) {
        if (url.equals(keyword)) {
            return true;
        }
        return false;
    }

    /**
     * Builds {id, key, value:{rev}, doc:{owner, _id, _rev, data:{username, url, password, icon,
     * notes, timestamps, flags, categories, oldPasswords, _meta:{type, createdAt, updatedAt}}}};
     * with the Android org.json put, a null value removes the key instead of storing null.
     */
    public JSONObject createWebAppJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", this.accountId);
        jsonObject.put("key", this.key);
        JSONObject value = new JSONObject();
        value.put("rev", this.rev);
        jsonObject.put("value", value);
        JSONObject doc = new JSONObject();
        doc.put("owner", this.owner);
        doc.put("_id", this._accountId);
        doc.put("_rev", this._rev);
        JSONObject data = new JSONObject();
        data.put("username", this.email);
        data.put("url", this.url);
        data.put("password", this.plainPass);
        data.put("icon", this.icon);
        data.put("notes", this.notes);
        // These are the primitive fields, so they always appear, as 0 when unset.
        data.put("lastUsedAt", this.lastUsedAt);
        data.put("lastPasswordUpdate", this.lastPasswordUpdate);
        data.put("favorite", this.favorite);
        data.put("subdomainOnly", this.subdomainOnly);
        // The stored text is parsed as a JSON array; text that is not a valid array makes this
        // method throw JSONException.
        if (this.categoriesJson != null) {
            data.put("categories", new JSONArray(this.categoriesJson));
        }
        // Only the plain old-password list is emitted; signOldPasswordsJson is never written to
        // the output.
        if (this.plainOldPasswordsJson != null) {
            data.put("oldPasswords", new JSONArray(this.plainOldPasswordsJson));
        }
        JSONObject _meta = new JSONObject();
        _meta.put("type", this.type);
        _meta.put("createdAt", this.createdAt);
        _meta.put("updatedAt", this.updatedAt);
        data.put("_meta", _meta);
        doc.put("data", data);
        jsonObject.put("doc", doc);
        return jsonObject;
    }
}
