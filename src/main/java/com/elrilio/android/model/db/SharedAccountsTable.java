package com.elrilio.android.model.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Accounts shared with the user: the decrypted JSON document of each, one row per account id.
 */
@Deprecated
public class SharedAccountsTable implements BaseTable
{
    public static final String Name = "sharedAccounts";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Name + " ( " +
                "_id INTEGER PRIMARY KEY, " +
                "account_id VARCHAR(255), " +
                "json TEXT, " +
                "UNIQUE (account_id) ON CONFLICT REPLACE " +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + Name);
        onCreate(db);
    }
}
