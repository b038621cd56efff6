/*
 * Implements the account queries against one RoomDatabase. The constructor builds three reusable
 * statement holders: an insert, a delete matched by id, and a table wipe. Each write method runs
 * its statement inside a transaction opened and ended on the shared database. getAll runs outside
 * a transaction and maps each cursor row into a new Account by column name. Cursors and acquired
 * statements are always given back in finally blocks, so a thrown exception does not leak them.
 */
package com.elrilio.android.model.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.elrilio.android.model.db.Account;

import java.util.ArrayList;
import java.util.List;

public class AccountDao_Impl implements AccountDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfAccount;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAccount;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public AccountDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The four placeholders are filled in column order; a null field is bound as SQL NULL because
    // bindString is only called with a non-null value.
    this.__insertionAdapterOfAccount = new EntityInsertionAdapter<Account>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a duplicate id fail the statement with an exception instead of replacing
        // or skipping the row.
        return "INSERT OR ABORT INTO `Account`(`id`,`username`,`password`,`url`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Account value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getUsername() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUsername());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPassword());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUrl());
        }
      }
    };
    this.__deletionAdapterOfAccount = new EntityDeletionOrUpdateAdapter<Account>(__db) {
      @Override
      public String createQuery() {
        // A null id binds NULL, and `id = NULL` matches no row in SQL, so deleting an account
        // without an id removes nothing.
        return "DELETE FROM `Account` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Account value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    // The same compiled statement is shared between calls; acquire hands it out and release
    // returns it, so the two must always be paired.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM account";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(Account... accounts) {
    // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
    // every account inserted earlier in the same call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAccount.insert(accounts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Account account) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfAccount.handle(account);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    // The statement is acquired before the transaction begins and is released only after the
    // transaction has ended, in the finally block, so it is returned even when the update fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public List<Account> getAll() {
    final String _sql = "SELECT * FROM account";
    // A query with no arguments, so zero bind slots are requested.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up by name once, before the loop; a missing column throws here
      // before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      // The list is sized from the row count; with no rows the loop never runs and an empty list
      // is returned, not null.
      final List<Account> _result = new ArrayList<Account>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Account _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpUsername;
        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item = new Account(_tmpId,_tmpUsername,_tmpPassword,_tmpUrl);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query object is released, even when the return value is
      // already computed.
      _cursor.close();
      _statement.release();
    }
  }
}
