/*
 * Describes a one-table Account schema and gives out access to it. Method e puts a callback object
 * with the table's SQL and column checks, plus two hash strings, into an l_2. It then builds a
 * configuration from the config's context and name and returns whatever config.a produces from it.
 * The other overrides return an empty list, an empty set, a dependency map holding only
 * AccountDao, and an f_2 naming Account as its one table. getCacheDao lazily creates a single
 * AccountDao_Impl that every caller of this instance shares.
 */
package com.elrilio.android.sdk.database;

import android.content.Context;

import dao.AccountDao;
import dao.AccountDao_Impl;

import e2.f_2;
import e2.k_2;
import e2.l_2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile so the unlocked null check in getCacheDao sees an instance that another thread
     * fully built under the lock.
     */
    public volatile AccountDao_Impl accountDao;

    @Override
    public final j2.c_2 e(e2.b_2 config) {
        // The 6 given to the callback and the two hash strings after it go to l_2 unchanged; the
        // first hash string is also the value method a writes into room_master_table.
        l_2 openCallback = new l_2(config, new l_2.a_2(6) {
            @Override
            public final void b(k2.a_2 database) {
                // Drops Account, then walks the callbacks in f but only calls getClass on each, so
                // the drop is the only real effect; a null list is skipped.
                database.l("DROP TABLE IF EXISTS `Account`");
                List<k_2.b_2> callbacks = AppDatabase_Impl.this.f;
                if (callbacks != null) {
                    int size = callbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.f.get(i).getClass();
                    }
                }
            }

            @Override
            public final void c() {
                List<k_2.b_2> callbacks = AppDatabase_Impl.this.f;
                if (callbacks != null) {
                    int size = callbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.f.get(i).getClass();
                    }
                }
            }

            @Override
            public final void e() {
            }

            @Override
            public final void d(k2.a_2 database) {
                // Stores the database in field a first, so the field is already set by the time j
                // and each callback's a method receive the database.
                AppDatabase_Impl.this.a = database;
                AppDatabase_Impl.this.j(database);
                List<k_2.b_2> callbacks = AppDatabase_Impl.this.f;
                if (callbacks != null) {
                    int size = callbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.f.get(i).a(database);
                    }
                }
            }

            @Override
            public final void f(k2.a_2 database) {
                g2.c_2.a(database);
            }

            @Override
            public final l_2.b_2 g(k2.a_2 database) {
                // Builds the expected shape of Account. All nine columns pass true as the third
                // argument, matching the nine NOT NULL columns in method a. Only id passes 1 as
                // the fourth argument, matching its role as the sole primary key. isShared is the
                // only INTEGER column.
                HashMap<String, g2.d_2.a_2> _columnsAccount = new HashMap<>(9);
                _columnsAccount.put("id", new g2.d_2.a_2("id", "TEXT", true, 1, null, 1));
                _columnsAccount.put("username", new g2.d_2.a_2("username", "TEXT", true, 0, null, 1));
                _columnsAccount.put("password", new g2.d_2.a_2("password", "TEXT", true, 0, null, 1));
                _columnsAccount.put("url", new g2.d_2.a_2("url", "TEXT", true, 0, null, 1));
                _columnsAccount.put("encKey", new g2.d_2.a_2("encKey", "TEXT", true, 0, null, 1));
                _columnsAccount.put("encryptedPrivateKey", new g2.d_2.a_2("encryptedPrivateKey", "TEXT", true, 0, null, 1));
                _columnsAccount.put("publicKey", new g2.d_2.a_2("publicKey", "TEXT", true, 0, null, 1));
                _columnsAccount.put("isShared", new g2.d_2.a_2("isShared", "INTEGER", true, 0, null, 1));
                _columnsAccount.put("title", new g2.d_2.a_2("title", "TEXT", true, 0, null, 1));
                // Account declares no foreign keys or indices, so both sets start empty with
                // capacity 0.
                HashSet _foreignKeysAccount = new HashSet<>(0);
                HashSet _indicesAccount = new HashSet<>(0);
                g2.d_2 _infoAccount = new g2.d_2("Account", _columnsAccount, _foreignKeysAccount, _indicesAccount);
                g2.d_2 _existingAccount = g2.d_2.a(database, "Account");
                // Compares this against what g2.d_2.a reads for Account from the database. A
                // mismatch returns false with a message showing the expected and found shapes; a
                // match returns null and true.
                if (!_infoAccount.equals(_existingAccount)) {
                    return new l_2.b_2("Account(com.elrilio.android.sdk.database.models.Account).\n"
                            + " Expected:\n" + _infoAccount + "\n"
                            + " Found:\n" + _existingAccount, false);
                }
                return new l_2.b_2(null, true);
            }

            @Override
            public final void a(k2.a_2 database) {
                // Creates Account with id as its text primary key, then room_master_table and a
                // row with id 42 holding the first hash string; INSERT OR REPLACE keeps repeated
                // runs to one row.
                database.l("CREATE TABLE IF NOT EXISTS `Account` (`id` TEXT NOT NULL, `username` TEXT NOT NULL, `password` TEXT NOT NULL, `url` TEXT NOT NULL, `encKey` TEXT NOT NULL, `encryptedPrivateKey` TEXT NOT NULL, `publicKey` TEXT NOT NULL, `isShared` INTEGER NOT NULL, `title` TEXT NOT NULL, PRIMARY KEY(`id`))");
                database.l("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                database.l("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'aa0dc1442344ba4a8f849f29f9dd4429')");
            }
        }, "aa0dc1442344ba4a8f849f29f9dd4429", "08f8c1c1fbe1f809d2dcdd77cfac5e2e");
        Context context = config.b;
        String name = config.c;
        // A null context raises IllegalArgumentException before any configuration is built; this
        // code does not check the name for null.
        if (context != null) {
            j2.c_2.b_2 configuration = new j2.c_2.b_2(context, name, openCallback, false);
            return config.a.a(configuration);
        }
        throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }

    @Override
    public final List f() {
        // Turns an empty array into a fixed-size list, so the result has no entries and rejects
        // add or remove.
        return Arrays.asList(new f2.b_2[0]);
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> h() {
        // AccountDao is the only key, mapped to an immutable empty list.
        HashMap<Class<?>, List<Class<?>>> dependencies = new HashMap<>();
        dependencies.put(AccountDao.class, Collections.emptyList());
        return dependencies;
    }

    @Override
    public final Set<Class<? extends f2.a_2>> g() {
        return new HashSet<>();
    }

    @Override
    public final f_2 d() {
        // There are no shadow tables or views, so both maps stay empty and Account is the only
        // table name passed to f_2.
        HashMap<String, String> shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new f_2(this, shadowTablesMap, _viewTables, "Account");
    }

    @Override
    public final AccountDao getCacheDao() {
        // Double-checked locking: the first read skips the lock once the DAO exists, and the
        // second check under the lock stops two threads from each creating one.
        if (this.accountDao != null) {
            return this.accountDao;
        }
        synchronized (this) {
            if (this.accountDao == null) {
                this.accountDao = new AccountDao_Impl(this);
            }
            return this.accountDao;
        }
    }
}
