/*
 * Room reads every row of the account table, inserts accounts, deletes one account, and empties
 * the table through the generated implementation.
 */
package com.elrilio.android.model.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import com.elrilio.android.model.db.Account;

import java.util.List;

@Dao
public interface AccountDao {
    @Query("SELECT * FROM account")
    List<Account> getAll();

    @Insert
    void insertAll(Account... accounts);

    @Delete
    void delete(Account account);

    @Query("DELETE FROM account")
    void clearAll();
}
