/*
 * Keeps two SQLite tables, accounts and sharedAccounts, mirrored in two in-memory lists that share
 * one lock. loadAccountItemsFromCache reads both tables into fresh lists and swaps each one into
 * place. The two add methods replace a table's rows inside a transaction and then replace the
 * matching list. removeDatabase empties both tables and both lists. Readers never return the
 * cached list itself: account lookups hand back new AccountItem objects built from cached ones,
 * and shared lookups build new SharedAccountItem objects, except getAllSharedAccounts, which puts
 * the cached objects into a new list. The constructor only calls DatabaseHelper.getInstance with
 * the context; every other method gets its handle from the static DatabaseHelper.getDatabase.
 */
package com.elrilio.android.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elrilio.android.model.db.DatabaseHelper;
import com.elrilio.android.model.eventbus.AccountItem;
import com.elrilio.android.model.eventbus.SharedAccountItem;

import java.util.LinkedList;

import org.json.JSONException;

/**
 * Database access object
 *
 * Keeps an in-memory cache of account items alongside the sqlite tables. All access to the cache is
 * synchronized. Additionally this access object helps to perform simple searches.
 *
 * Deprecated: see AccountDao for the Room based access to account data.
 */
@Deprecated
public class DatabaseDAO {

    /**
     * The single lock for both lists, so a reader never sees a list halfway through being cleared
     * and refilled.
     */
    final private Object m_AccountItemsSyncObject = new Object();
    private LinkedList<AccountItem> m_AccountItemsList = new LinkedList<>();
    private LinkedList<SharedAccountItem> m_SharedAccountItemList = new LinkedList<>();
    private boolean m_LoadUrlItemsYet = false;

    public DatabaseDAO(Context context) {
        DatabaseHelper.getInstance(context);
    }

    /**
     * Rows are read into a local list with no lock held, and the lock is taken only for the final
     * swap. A null cursor returns early and leaves the cache as it was.
     */
    private void loadNotSharedAccountsItemsFromCache(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM accounts", null);

        if(cursor == null)
            return;

        // Column positions are looked up once per query, and then the same index is used for every
        // row.
        final int url_ofs = cursor.getColumnIndex("url");
        final int email_ofs = cursor.getColumnIndex("email");
        final int signedPassword_ofs = cursor.getColumnIndex("pass_sign");
        final int id_ofs = cursor.getColumnIndex("_id");
        final int accountId_ofs = cursor.getColumnIndex("account_id");
        final int key_ofs = cursor.getColumnIndex("key");
        final int rev_ofs = cursor.getColumnIndex("rev");
        final int owner_ofs = cursor.getColumnIndex("owner");
        final int __accountId_ofs = cursor.getColumnIndex("_account_id");
        final int _rev_ofs = cursor.getColumnIndex("_rev");
        final int icon_ofs = cursor.getColumnIndex("icon");
        final int notes_ofs = cursor.getColumnIndex("notes");
        final int type_ofs = cursor.getColumnIndex("type");
        final int categories_ofs = cursor.getColumnIndex("categories");
        final int lastUsedAt_ofs = cursor.getColumnIndex("last_used_at");
        final int lastPasswordUpdate_ofs = cursor.getColumnIndex("last_password_update");
        final int createdAt_ofs = cursor.getColumnIndex("created_at");
        final int updatedAt_ofs = cursor.getColumnIndex("updated_at");
        final int favorite_ofs = cursor.getColumnIndex("favorite");
        final int subdomainOnly_ofs = cursor.getColumnIndex("subdomain_only");
        final int datetime_ofs = cursor.getColumnIndex("datetime");
        final int signedOldPassword_ofs = cursor.getColumnIndex("old_passwords_sign");

        LinkedList<AccountItem> accountItemsList = new LinkedList<>();

        // On an empty table moveToFirst is false and the loop never runs, so the swap below
        // empties the cached account list.
        for(boolean exist = cursor.moveToFirst(); exist ; exist = cursor.moveToNext()) {
            try {
                String urlString = loadStringFromCursor(cursor, url_ofs);
                String emailString = loadStringFromCursor(cursor, email_ofs);
                String signPassString = loadStringFromCursor(cursor, signedPassword_ofs);
                String idString = loadStringFromCursor(cursor, id_ofs);
                String accountIdString = loadStringFromCursor(cursor, accountId_ofs);
                String keyString = loadStringFromCursor(cursor, key_ofs);
                String revString = loadStringFromCursor(cursor, rev_ofs);
                String ownerString = loadStringFromCursor(cursor, owner_ofs);
                String __accountIdString = loadStringFromCursor(cursor, __accountId_ofs);
                String _revString = loadStringFromCursor(cursor, _rev_ofs);
                String iconString = loadStringFromCursor(cursor, icon_ofs);
                String notesString = loadStringFromCursor(cursor, notes_ofs);
                String catsString = loadStringFromCursor(cursor, categories_ofs);
                Long lastUsedAtLong = loadLongFromCursor(cursor, lastUsedAt_ofs);
                Long lastPasswordUpdateLong = loadLongFromCursor(cursor, lastPasswordUpdate_ofs);
                String typeString = loadStringFromCursor(cursor, type_ofs);
                Long createdAtLong = loadLongFromCursor(cursor, createdAt_ofs);
                Long updatedAtLong = loadLongFromCursor(cursor, updatedAt_ofs);
                Boolean favouriteBoolean = loadBooleanFromCursor(cursor, favorite_ofs);
                Boolean subdomainOnlyBoolean = loadBooleanFromCursor(cursor, subdomainOnly_ofs);
                String oldPasswordString = loadStringFromCursor(cursor, signedOldPassword_ofs);

                // If the AccountItem constructor throws JSONException, that row is printed and
                // skipped and the remaining rows still load. Three rows where one throws give a
                // cache of two.
                accountItemsList.add(new AccountItem(urlString, emailString, null, signPassString, idString, accountIdString, keyString, revString, ownerString, __accountIdString, _revString, iconString, notesString, catsString, lastUsedAtLong,
                        lastPasswordUpdateLong, typeString, createdAtLong, updatedAtLong, favouriteBoolean, subdomainOnlyBoolean, null, oldPasswordString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        // Clear and addAll run under one lock so readers see either the old list or the complete
        // new one.
        synchronized (m_AccountItemsSyncObject) {
            m_AccountItemsList.clear();
            m_AccountItemsList.addAll(accountItemsList);
        }
    }

    /**
     * Works like the account loader but reads only account_id and json for each row. An empty
     * table or skipped rows shrink the cached shared list the same way.
     */
    private void loadSharedAccountItemsFromCache(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM sharedAccounts", null);

        if(cursor == null)
            return;

        final int account_id_ofs = cursor.getColumnIndex("account_id");
        final int json_ofs = cursor.getColumnIndex("json");

        LinkedList<SharedAccountItem> sharedaccountItemsList = new LinkedList<>();

        for(boolean exist = cursor.moveToFirst(); exist ; exist = cursor.moveToNext()) {
            try {
                String accountIdString = loadStringFromCursor(cursor, account_id_ofs);
                String jsonString = loadStringFromCursor(cursor, json_ofs);

                sharedaccountItemsList.add(new SharedAccountItem(accountIdString, jsonString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        synchronized (m_AccountItemsSyncObject) {
            m_SharedAccountItemList.clear();
            m_SharedAccountItemList.addAll(sharedaccountItemsList);
        }
    }

    /**
     * Each table is swapped into its own list in turn, so a reader between the two calls can see
     * new accounts next to the old shared list.
     */
    public void loadAccountItemsFromCache() {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        loadNotSharedAccountsItemsFromCache(db);
        loadSharedAccountItemsFromCache(db);
    }

    /**
     * The three cursor helpers turn SQL NULL into Java null, so a missing value stays distinct
     * from "", 0 or false.
     */
    private String loadStringFromCursor(Cursor cursor, int columnIndex) {
        if(cursor.isNull(columnIndex)) {
            return null;
        }
        return cursor.getString(columnIndex);
    }

    private Long loadLongFromCursor(Cursor cursor, int columnIndex) {
        if(cursor.isNull(columnIndex)) {
            return null;
        }
        return cursor.getLong(columnIndex);
    }

    private Boolean loadBooleanFromCursor(Cursor cursor, int columnIndex) {
        if(cursor.isNull(columnIndex)) {
            return null;
        }
        // Any non-zero integer reads as true: 1 gives true, 0 gives false, NULL gives null.
        return cursor.getInt(columnIndex) != 0;
    }

    /**
     * Rows with a null accountId are logged and left out of the table. The cache, though, receives
     * the whole input list, skipped items included, and keeps them until the next load.
     */
    public void addSharedAccountItems(LinkedList<SharedAccountItem> accountItemList) {

        SQLiteDatabase db = DatabaseHelper.getDatabase();
        // The table is emptied and filled in one transaction. endTransaction without
        // setTransactionSuccessful rolls both back, and the old rows and cache stay.
        db.beginTransaction();
        try {
            db.execSQL("delete from sharedAccounts");
            for (SharedAccountItem item : accountItemList) {
                if(item.accountId != null) {

                    ContentValues values = new ContentValues();
                    values.put("account_id", item.accountId);
                    values.put("json", item.json);

                    // SQLiteDatabase.insert reports failure by returning -1 instead of throwing,
                    // and that result is ignored here, so one rejected row does not roll back the
                    // others.
                    db.insert("sharedAccounts", null, values);
                }else {
                    Log.e("DatabaseInsertProblem", "Missing account id or sign pass for account " + item.accountId);
                }
            }
            db.setTransactionSuccessful();

            synchronized (m_AccountItemsSyncObject) {
                m_SharedAccountItemList.clear();
                m_SharedAccountItemList.addAll(accountItemList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces every row in accounts with the given items. A row is written only when both
     * accountId and signPass are non-null. Optional fields are left out of the insert when null,
     * so those columns take their table default.
     */
    public void addAccountItems(LinkedList<AccountItem> accountItemList) {

        SQLiteDatabase db = DatabaseHelper.getDatabase();
        // Same transaction pattern as addSharedAccountItems: any exception before
        // setTransactionSuccessful rolls back the delete and inserts, and leaves the cache
        // untouched.
        db.beginTransaction();
        try {
            db.execSQL("delete from accounts");
            for (AccountItem item : accountItemList) {
                if(item.accountId != null && item.signPass != null) {

                    ContentValues values = new ContentValues();
                    values.put("account_id", item.accountId);
                    values.put("pass_sign", item.signPass);
                    if (item.url != null)
                        values.put("url", item.url);
                    if (item.email != null)
                        values.put("email", item.email);
                    if (item._accountId != null)
                        values.put("_account_id", item._accountId);
                    if (item.key != null)
                        values.put("key", item.key);
                    if (item.rev != null)
                        values.put("rev", item.rev);
                    if (item._rev != null)
                        values.put("_rev", item._rev);
                    if (item.owner != null)
                        values.put("owner", item.owner);
                    if (item.icon != null)
                        values.put("icon", item.icon);
                    if (item.notes != null)
                        values.put("notes", item.notes);
                    // The two timestamps are put without a null check, so they are always part of
                    // the inserted values.
                    values.put("last_used_at", item.lastUsedAt);
                    values.put("last_password_update", item.lastPasswordUpdate);
                    if (item.categoriesJson != null)
                        values.put("categories", item.categoriesJson);
                    if (item.type != null)
                        values.put("type", item.type);
                    if (item.createdAt != null)
                        values.put("created_at", item.createdAt);
                    if (item.updatedAt != null)
                        values.put("updated_at", item.updatedAt);
                    if (item.favorite != null)
                        values.put("favorite", item.favorite);
                    if (item.subdomainOnly != null)
                        values.put("subdomain_only", item.subdomainOnly);
                    if (item.signOldPasswordsJson != null)
                        values.put("old_passwords_sign", item.signOldPasswordsJson);

                    // A -1 result from insert is ignored, so a failed row neither throws nor
                    // undoes the transaction.
                    db.insert("accounts", null, values);
                } else {
                    Log.e("DatabaseInsertProblem", "Missing account id or sign pass for account " + item.accountId);
                }
            }
            db.setTransactionSuccessful();

            // As with shared items, the cache takes the full input list, including items that the
            // check above kept out of the table.
            synchronized (m_AccountItemsSyncObject) {
                m_AccountItemsList.clear();
                m_AccountItemsList.addAll(accountItemList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The two deletes run without a transaction, so if the second one fails, accounts stays
     * emptied while sharedAccounts keeps its rows. The exception is printed and swallowed.
     */
    private void removeAccountItemDatabase() {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        try {
            db.execSQL("delete from accounts");
            db.execSQL("delete from sharedAccounts");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeAccountItemCache() {
        synchronized (m_AccountItemsSyncObject) {
            m_AccountItemsList.clear();
            m_SharedAccountItemList.clear();
        }
    }

    /**
     * The cache is cleared even when a delete failed, because removeAccountItemDatabase does not
     * report errors to this method.
     */
    public void removeDatabase() {
        this.removeAccountItemDatabase();
        this.removeAccountItemCache();
    }

    /**
     * Builds the result under the lock but returns a separate list, so callers can change it
     * without affecting the cache or other readers.
     */
    public LinkedList<AccountItem> getAllAccounts() {

        LinkedList<AccountItem> accounts = new LinkedList<>();

        synchronized (m_AccountItemsSyncObject) {
            for (AccountItem item : m_AccountItemsList) {
                accounts.add(new AccountItem(item));
            }
        }

        return accounts;
    }

    /**
     * The new list holds the same SharedAccountItem objects that are in the cache.
     */
    public LinkedList<SharedAccountItem> getAllSharedAccounts() {
        LinkedList<SharedAccountItem> sharedAccounts = new LinkedList<>();

        synchronized (m_AccountItemsSyncObject) {
            sharedAccounts.addAll(m_SharedAccountItemList);
        }

        return sharedAccounts;
    }

    /**
     * A null searchText gives an empty list. Otherwise each cached account's own matchSearch
     * decides whether it is included, and the original order is kept.
     */
    public LinkedList<AccountItem> findAccountItems(String searchText) {

        LinkedList<AccountItem> result = new LinkedList<>();
        if(searchText != null) {
            synchronized (m_AccountItemsSyncObject) {
                for (AccountItem accountItem : m_AccountItemsList ) {
                    if (accountItem.matchSearch(searchText))
                        result.add(new AccountItem(accountItem));
                }
                }
            }

            return result;
    }

    /**
     * Returns a new AccountItem for the first cached entry whose accountId equals id. If id is
     * null or nothing matches, the result is null. With duplicate ids, only the first in list
     * order is returned.
     */
    public AccountItem findAccountItemsForId(String id) {
        AccountItem result = null;
        if(id != null) {
            synchronized (m_AccountItemsSyncObject) {
                for (AccountItem accountItem : m_AccountItemsList) {
                    if (id.equals(accountItem.accountId)) {
                        result = new AccountItem(accountItem);
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same first-match rule over the shared list: null for a null id or no match, and a new
     * SharedAccountItem otherwise.
     */
    public SharedAccountItem findSharedAccountItemsForId(String id) {
        SharedAccountItem result = null;
        if(id != null) {
            synchronized (m_AccountItemsSyncObject) {
                for (SharedAccountItem accountItem : m_SharedAccountItemList) {
                    if (id.equals(accountItem.accountId)) {
                        result = new SharedAccountItem(accountItem);
                        break;
                    }
                }
            }
        }

        return result;
    }

}
