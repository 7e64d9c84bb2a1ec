/*
 * SQLite open helper that creates the log table under the name held by its DAO. onCreate runs only
 * when getWritableDatabase makes a new database file, so the DAO's table name must be set before
 * that call.
 */
package com.selberix.aclog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class StatDbHelper
        extends SQLiteOpenHelper {
    private DefaultAcLogDao dao;

    StatDbHelper(DefaultAcLogDao dao, Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);

        this.dao = dao;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Fills the table name into the shared CREATE TABLE statement; IF NOT EXISTS makes a
        // repeat run harmless.
        db.execSQL(String.format(DefaultAcLogDao.CREATE_TABLE_SQL, this.dao.mTableName));
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
