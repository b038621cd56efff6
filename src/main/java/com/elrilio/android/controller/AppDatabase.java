/*
 * Abstract Room database whose only data access object serves account rows.
 */
package com.elrilio.android.controller;

import android.arch.persistence.room.RoomDatabase;

import com.elrilio.android.model.dao.AccountDao;

public abstract class AppDatabase extends RoomDatabase {

    public abstract AccountDao accountDao();

}
