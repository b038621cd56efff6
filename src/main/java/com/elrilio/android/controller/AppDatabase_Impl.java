/*
 * Backs AppDatabase with a Room open helper for a single Account table. createOpenHelper wraps a
 * schema-version-1 delegate in a RoomOpenHelper and passes it to the configured open helper
 * factory. The delegate creates, drops, validates and opens that table. createInvalidationTracker
 * watches only Account. accountDao builds one AccountDao_Impl on first use and returns that same
 * instance to every later caller.
 */
package com.elrilio.android.controller;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.elrilio.android.model.dao.AccountDao;
import com.elrilio.android.model.dao.AccountDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {

    /**
     * Set at most once, by accountDao; volatile so a thread reading it outside the lock sees a
     * fully constructed object.
     */
    private volatile AccountDao _accountDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 is the schema version; the hash string given as the last argument equals the one
        // createAllTables writes into room_master_table.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {

            public void createAllTables(SupportSQLiteDatabase _db) {
                // id is the single primary key column and the only NOT NULL one, so an Account row
                // needs just an id.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Account` (`id` TEXT NOT NULL, `username` TEXT, `password` TEXT, `url` TEXT, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE overwrites any row with the same id, so running this again
                // still leaves one hash row.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"bd08eded8e4b8aed0eff98469da17bb1\")");
            }

            // Only Account is dropped; room_master_table and its hash row stay.
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Account`");
            }

            // Registered callbacks are told in list order; with no callbacks list this does
            // nothing.
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            public void onOpen(SupportSQLiteDatabase _db) {
                // The connection is stored and invalidation tracking is started before any
                // registered callback receives the opened database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Each Column gives name, type, not-null flag and primary key position: id is
                // TEXT, not null, position 1, while the other three are nullable and outside the
                // key (0).
                final HashMap<String, TableInfo.Column> _columnsAccount = new HashMap<String, TableInfo.Column>(4);
                _columnsAccount.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsAccount.put("username", new TableInfo.Column("username", "TEXT", false, 0));
                _columnsAccount.put("password", new TableInfo.Column("password", "TEXT", false, 0));
                _columnsAccount.put("url", new TableInfo.Column("url", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAccount = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAccount = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAccount = new TableInfo("Account", _columnsAccount, _foreignKeysAccount, _indicesAccount);
                final TableInfo _existingAccount = TableInfo.read(_db, "Account");
                // Any difference from the table read from disk, in columns, foreign keys (none
                // expected) or indices (none expected), raises IllegalStateException with both
                // layouts in the message.
                if (!_infoAccount.equals(_existingAccount)) {
                    throw new IllegalStateException("Migration didn't properly handle Account(com.elrilio.android.model.db.Account).\n"
                            + " Expected:\n" + _infoAccount + "\n"
                            + " Found:\n" + _existingAccount);
                }
            }

        }, "bd08eded8e4b8aed0eff98469da17bb1");
        // The database file name comes from the configuration, so the factory opens the file Room
        // was configured with.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Account is the only table whose writes are reported to observers.
        return new InvalidationTracker(this, "Account");
    }

    @Override
    public AccountDao accountDao() {
        // Double-checked locking: the unlocked read serves the common case, and the second null
        // check under the lock stops two racing threads from each building a DAO.
        if (_accountDao != null) {
            return _accountDao;
        } else {
            synchronized (this) {
                if (_accountDao == null) {
                    _accountDao = new AccountDao_Impl(this);
                }
                return _accountDao;
            }
        }
    }
}
