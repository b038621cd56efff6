/*
 * Contract each table class implements so the database helper can create or upgrade it.
 */
package com.elrilio.android.model.db;

import android.database.sqlite.SQLiteDatabase;

@Deprecated
public interface BaseTable
{
    void onCreate(SQLiteDatabase db);
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
