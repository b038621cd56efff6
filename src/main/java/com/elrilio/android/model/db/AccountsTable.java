/*
 * Creates and upgrades the accounts table for a raw SQLite helper. The columns store account
 * identity, revision data, credentials, metadata and timestamps, keyed by an integer _id.
 */
package com.elrilio.android.model.db;

import android.database.sqlite.SQLiteDatabase;

@Deprecated
public class AccountsTable implements BaseTable
{
    public static final String Name = "accounts";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on account_id with ON CONFLICT REPLACE means that inserting a row whose
        // account_id already exists deletes the older row and stores the new one.
        db.execSQL("CREATE TABLE " + Name + " ( " +
                "_id INTEGER PRIMARY KEY, " +
                "account_id VARCHAR(255), " +
                "key VARCHAR(255), " +
                "rev VARCHAR(255), " +
                "owner VARCHAR(255), " +
                "_account_id VARCHAR(255), " +
                "_rev VARCHAR(255), " +
                "url VARCHAR(255), " +
                "email VARCHAR(255), " +
                "icon VARCHAR(255), " +
                "notes TEXT, " +
                "categories TEXT, " +
                "last_used_at INTEGER, " +
                "last_password_update INTEGER, " +
                " type VARCHAR(255), " +
                "pass_sign TEXT, " +
                "created_at INTEGER, " +
                "updated_at INTEGER, " +
                "favorite BOOLEAN, " +
                "subdomain_only BOOLEAN, " +
                "old_passwords_sign TEXT, " +
                "datetime DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                "UNIQUE (account_id) ON CONFLICT REPLACE " +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with all its rows and recreates it empty; no data is
        // carried across.
        db.execSQL("DROP TABLE IF EXISTS " + Name);
        onCreate(db);
    }
};
