/*
 * Owns the SQLite database file and its version. A static list of the two table classes is walked
 * in order on creation and on upgrade, each pass inside one transaction. Callers must call
 * getInstance once before getDatabase, which reads the shared instance.
 */
package com.elrilio.android.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

@Deprecated
public class DatabaseHelper extends SQLiteOpenHelper
{
    public final static String DATABASE_NAME = "elrilio.db";
    private static final int DATABASE_VERSION = 6;
    /**
     * Shared singleton, set only by getInstance; getDatabase dereferences it, so it throws
     * NullPointerException if getInstance has not run yet.
     */
    private static DatabaseHelper Instance;

    private static ArrayList<BaseTable> s_Tables = new ArrayList<BaseTable>(4);

    static {
        s_Tables.add(new AccountsTable());
        s_Tables.add(new SharedAccountsTable());
    }

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context)
    {
        if (null == Instance) {
            // The application context outlives any single screen, so the singleton does not hold a
            // short-lived context.
            Instance = new DatabaseHelper(context.getApplicationContext());
        }
        return Instance;
    }

    public static synchronized SQLiteDatabase getDatabase()
    {
        return Instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // Tables are created in list order.
            for (BaseTable table : s_Tables) {
                table.onCreate(db);
            }
            db.setTransactionSuccessful();
        }
        catch (Throwable t) {
            // The exception is printed and swallowed, so setTransactionSuccessful is skipped for
            // this transaction and the caller sees no failure.
            t.printStackTrace();
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            for (BaseTable table : s_Tables) {
                // Each table gets the same version pair; the accounts table drops and recreates
                // itself regardless of the numbers.
                table.onUpgrade(db, oldVersion, newVersion);
            }
            db.setTransactionSuccessful();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            db.endTransaction();
        }
    }
}
