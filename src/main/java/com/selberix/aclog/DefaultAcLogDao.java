/*
 * Stores log strings in a SQLite table as encrypted blobs, each with a priority and an insert
 * time, and reads, trims and deletes them. Writes go through add, either one row or a batch inside
 * one transaction. Reads go through fetch, which decrypts rows older than a cutoff for one
 * priority into a map keyed by row id. Cleanup goes through remove, by time or by id set, and
 * limitSize, which drops the lowest ids beyond a row count. The add, fetch, remove, limitSize,
 * getCount and close methods lock the instance, so they share the one mDatabase handle in turn.
 * Failures are logged and passed to stat with an event code.
 */
package com.selberix.aclog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.selberix.log.NGLog;
import com.selberix.security.AES;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultAcLogDao implements IAcLogPersist {

    protected static final NGLog Logger = NGLog.createNGLog(DefaultAcLogDao.class.getName());
    protected static final int DATABASE_VERSION = 1;
    /**
     * Event codes passed to stat: READ_FAILED from getStatInfoList, INSERT_FAILED from both insert
     * paths, DELETE_FAILED from both deletes, SIZE_LIMITED and REMOVE_EXPIRED when limitSize or
     * remove by time actually deleted rows, and BATCH_INSERT_FAILED when ending a batch
     * transaction throws.
     */
    public static final int READ_FAILED = 1;
    public static final int SIZE_LIMITED = 3;
    public static final int DELETE_FAILED = 4;
    public static final int REMOVE_EXPIRED = 5;
    public static final int BATCH_INSERT_FAILED = 6;

    public static final int INSERT_FAILED = 2;
    protected static final String DATABASE_NAME = "aclog_stat_default.db";
    protected static final String TABLE_NAME = "stat";
    protected static final String COLUMN_NAME_KEY_ID = "_id";
    protected static final String COLUMN_NAME_DATA = "data";
    protected static final String COLUMN_NAME_PRIORITY = "priority";
    protected static final String COLUMN_NAME_INSERT_TIME = "insert_time";
    protected static final String COLUMN_NAME_EXTEND1 = "extend1";
    protected static final String COLUMN_NAME_EXTEND2 = "extend2";
    /**
     * The %s is filled with the table name by StatDbHelper.onCreate; the column order here fixes
     * the indexes 0 to 5 that getStatInfoList reads, because that query selects all columns.
     */
    public static final String CREATE_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS %s (" +
                    COLUMN_NAME_KEY_ID + " integer primary key AUTOINCREMENT," +
                    COLUMN_NAME_DATA + " blob," +
                    COLUMN_NAME_PRIORITY + " int," +
                    COLUMN_NAME_INSERT_TIME + " long," +
                    COLUMN_NAME_EXTEND1 + " int," +
                    COLUMN_NAME_EXTEND2 + " text)";
    /**
     * SQLiteDatabase对象
     */
    protected SQLiteDatabase mDatabase;

    /**
     * Defaults to "stat" and is replaced only by a non-null, non-empty constructor argument;
     * StatDbHelper reads it when it creates the table.
     */
    protected String mTableName = TABLE_NAME;

    /**
     * 构造一个数据库访问辅助对象，使用默认数据库名称
     *
     * @param context     上下文对象
     */
    public DefaultAcLogDao(final Context context) {
        // An empty table name keeps the default table.
        initDatabase(context, DATABASE_NAME, "");
    }

    /**
     * 构造一个数据库访问辅助对象
     *
     * @param context      上下文对象
     * @param databaseName 数据库名称
     * @param tableName    表名称
     */
    public DefaultAcLogDao(final Context context, final String databaseName, final String tableName) {
        initDatabase(context, databaseName, tableName);
    }

    public DefaultAcLogDao(final SQLiteDatabase db){
        this(db, "");
    }

    /**
     * Wraps a database the caller already opened; no helper runs here, so the table this instance
     * uses must already exist in that database.
     */
    public DefaultAcLogDao(final SQLiteDatabase db, final String tableName){
        mDatabase = db;
        if(null != tableName && !tableName.isEmpty()){
            mTableName = tableName;
        }
    }

    /**
     * 删除已经过期的数据
     *
     * @param expired 过期时间
     * @return 被删除的行数
     */
    private int deleteExpired(final long expired) {
        try {
            // Rows strictly older than the cutoff go: with expired 1000, a row inserted at 999 is
            // deleted and one at 1000 stays. On an exception the result is -1, which remove treats
            // as nothing deleted.
            final int rows = mDatabase.delete(mTableName, COLUMN_NAME_INSERT_TIME + "<" + expired, null);
            Logger.d("Stat# result:%d, expired:%d ", rows, expired);
            return rows;
        } catch (final Exception e) {
            Logger.e(e);
            stat(DELETE_FAILED);
            return -1;
        }
    }

    /**
     * 删除指定键ID的数据
     *
     * @return 被删除的行数
     */
    private int deleteByIds(final String idList) {
        try {
            // idList must be a parenthesized SQL list such as "(3,7,9)", as built by
            // remove(Collection).
            final int rows = mDatabase.delete(mTableName, COLUMN_NAME_KEY_ID + " in " + idList, null);
            Logger.d("Stat# result:%d, ids:%s ", rows, idList);
            return rows;
        } catch (final Exception e) {
            Logger.e(e);
            stat(DELETE_FAILED);
            return -1;
        }
    }

    /**
     * 插入新的统计事件数据
     *
     * @param log        统计事件数据
     * @param priority   优先级
     * @param insertTime 插入时间
     * @return 统计条目ID
     */
    private long insertStat(final long insertTime, final int priority, final String log) {
        // The string is stored as its default-charset bytes after encryption; the id 0 here is not
        // written, since SQLite assigns _id through AUTOINCREMENT.
        final StatInfo info = new StatInfo(0, encrypt(log.getBytes()), priority, insertTime);
        try {
            final ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_DATA, info.data);
            values.put(COLUMN_NAME_PRIORITY, info.priority);
            values.put(COLUMN_NAME_INSERT_TIME, info.insertTime);
            values.put(COLUMN_NAME_EXTEND1, info.extend1);
            values.put(COLUMN_NAME_EXTEND2, info.extend2);
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
            final long result = mDatabase.insert(mTableName, null, values);
            Logger.d("Stat# result: " + result);
            return result;
        } catch (final Exception e) {
            Logger.e(e);
            stat(INSERT_FAILED);
            return -1;
        }
    }

    /**
     * 批量插入新的统计事件数据
     *
     * @param logs      统计数据批量
     * @param priority   优先级
     * @param insertTime 插入时间
     * @return 插入的记录数
     */
    private long insertBatch(final long insertTime, final int priority, final Collection logs) {
        // Stays -1 unless the loop finishes and the transaction is marked successful.
        int rowCount = -1;
        try {
            // The transaction makes the batch all or nothing: if anything in the loop throws,
            // endTransaction in the finally block rolls back every row inserted so far.
            mDatabase.beginTransaction();

            // Every element must be a String; any other type throws ClassCastException, which is
            // caught and rolls the batch back.
            for(final String log : (Collection<String>) logs){
                final ContentValues values = new ContentValues();
                values.put(COLUMN_NAME_DATA, encrypt(log.getBytes()));
                values.put(COLUMN_NAME_PRIORITY, priority);
                values.put(COLUMN_NAME_INSERT_TIME, insertTime);
                values.put(COLUMN_NAME_EXTEND1, "");
                values.put(COLUMN_NAME_EXTEND2, "");

                mDatabase.insert(mTableName, null, values);
            }

            mDatabase.setTransactionSuccessful();
            // This is the number of strings given, not a count of inserts that succeeded, since
            // insert reports a failed row by returning -1 rather than by throwing.
            rowCount = logs.size();

            Logger.d("Stat# result: " + rowCount);

        } catch (final Exception e) {
            Logger.e(e);
            stat(INSERT_FAILED);
        } finally {
            try {
                // Kept in its own try so a failure while committing is reported as
                // BATCH_INSERT_FAILED, apart from INSERT_FAILED for the loop.
                mDatabase.endTransaction();
            } catch (Throwable throwable){
                Logger.e(throwable);
                stat(BATCH_INSERT_FAILED);
            }
        }

        return rowCount;
    }

    /**
     * Returns up to limit row ids, lowest first, for one priority, or across all priorities when
     * priority is negative. For example, priority -1 with limit 5 yields the five lowest ids. The
     * result is null, not an empty list, when no row matches or the query throws, so callers must
     * check for null.
     */
    private List queryIds(final int priority, int limit){
        Cursor cur = null;
        List ids = null;

        try{
            String sql;

            if(priority >= 0) {
                sql = String.format("select %s from %s where %s = %d order by %s asc limit %d",
                        COLUMN_NAME_KEY_ID,
                        mTableName,
                        COLUMN_NAME_PRIORITY, priority,
                        COLUMN_NAME_KEY_ID,
                        limit);
            } else {
                sql = String.format("select %s from %s order by %s asc limit %d",
                        COLUMN_NAME_KEY_ID,
                        mTableName,
                        COLUMN_NAME_KEY_ID,
                        limit);
            }

            if (Logger.isDebug()) {
                Logger.d("DefaultAcLogDao", "Collect sql : " + sql);
            }

            // priority and limit are ints formatted straight into the SQL text, so no bind
            // arguments are needed.
            cur = mDatabase.rawQuery(sql, null);

            if(null != cur && cur.moveToFirst()){
                ids = new ArrayList();
                while (!cur.isAfterLast()) {
                    Integer id = cur.getInt(0);
                    ids.add(id);
                    cur.moveToNext();
                }
            }

        }catch(final Exception e){
            Logger.e(e);
        }finally{
            if(null != cur){
                cur.close();
            }
        }

        return ids;
    }
    /**
     * 根据给定的数据库名称和表名初始化数据库连接
     *
     * @param context      上下文对象
     * @param databaseName 数据库名称
     * @param tableName    表名称，如果表名称为空，则使用默认表名
     */
    private void initDatabase(final Context context, final String databaseName, final String tableName) {
        // Rejects bad input before any database file is touched.
        if (context == null || TextUtils.isEmpty(databaseName)) {
            throw new IllegalArgumentException("parameter error.");
        }

        if (null != tableName && !tableName.isEmpty()) {
            mTableName = tableName;
        }

        // mTableName is set first because getWritableDatabase calls StatDbHelper.onCreate, which
        // reads it, when the database file is new.
        final SQLiteOpenHelper helper = new StatDbHelper(this, context, databaseName, null, DATABASE_VERSION);
        mDatabase = helper.getWritableDatabase();
    }

    @Override
    public synchronized void add(final long insertTime, final int priority, final String log) {
        insertStat(insertTime, priority, log);
    }

    @Override
    public synchronized void add(final long insertTime, final int priority, final Collection logs) {
        insertBatch(insertTime, priority, logs);
    }

    @Override
    public synchronized void close() {
        try {
            mDatabase.close();
            mDatabase = null;
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] decrypt(final byte[] content) {
        // Null or empty input returns an empty array without calling AES, so a row with an empty
        // blob becomes "" in fetch.
        if (null == content || 0 == content.length) {
            return new byte[0];
        }
        // decrypt content

        return AES.decrypt(content, "AES_KEY_16_BYTES");
    }

    @Override
    public byte[] encrypt(final byte[] content) {
        // Null or empty input is stored as an empty blob rather than passed to AES.
        if (null == content || 0 == content.length) {
            return new byte[0];
        }
        // encrypt content

        return AES.encrypt(content, "AES_KEY_16_BYTES");
    }

    @Override
    public synchronized Map fetch(final long expired, final int priority) {
        // Fetches with no row cap.
        return fetch(expired, priority, Integer.MAX_VALUE);
    }

    @Override
    public Map fetch(final long expired, final int priority, final int size) {
        synchronized (this) {
            // A negative size means no cap: size -1 becomes Integer.MAX_VALUE.
            final int rsize = size<0 ? Integer.MAX_VALUE : size;

            // Rows with insert_time below expired and exactly this priority, newest id first.
            final List items = getStatInfoList(expired, priority, rsize);

            Map logs = new HashMap();

            if (null == items || items.isEmpty()) {
                // An empty map, never null, is returned when nothing matches or the read failed.
                return logs;
            }

            final int length = items.size();

            logs = new HashMap(length);

            for (int i=0; i<length && i < rsize; i++) {
                final byte[] logContent = decrypt(((StatInfo) items.get(i)).data);
                // Rows whose decryption gives null are left out of the map; the bytes become text
                // with the default charset, matching getBytes in the insert paths.
                if (null != logContent) {
                    logs.put(((StatInfo) items.get(i))._id, new String(logContent));
                }
            }

            return logs;
        }
    }

    @Override
    public synchronized int getCount() {
        // A closed or missing database counts as empty, so the size limit methods then see no
        // excess.
        if (null == this.mDatabase) {
            return 0;
        }
        Cursor cur = null;
        try {
            cur = this.mDatabase.rawQuery(new StringBuilder("select count(*) from ").append(mTableName).toString(), null);
            cur.moveToFirst();
            return cur.getInt(0);
        } catch (final Exception e) {
            Logger.e(e);
        } finally {
            if (null != cur) {
                cur.close();
            }
        }

        return 0;
    }

    protected List getStatInfoList(final long expired, final int priority, final int size) {
        // Values are bound through ? arguments. The limit is passed as text, for example
        // "2147483647" for an uncapped fetch.
        String where = COLUMN_NAME_INSERT_TIME + "<? AND " + COLUMN_NAME_PRIORITY + "=?";
        String[] whereArgs = new String[]{String.valueOf(expired), String.valueOf(priority)};
        String orderBy = COLUMN_NAME_KEY_ID + " DESC";
        String limit = String.valueOf(size);

        return getStatInfoList(where, whereArgs, null, null, orderBy, limit);
    }

    /**
     * Selects all columns with the given clauses and reads them by position in CREATE_TABLE_SQL
     * order. It returns an empty list when there are no rows. On an error it reports READ_FAILED
     * and returns the rows read before the failure.
     */
    protected List getStatInfoList(final String selection, final String[] selectArgs, final String groupBy, final String having, final String orderBy, final String limit) {
        final List items = new ArrayList();
        Cursor cur = null;

        try {
            cur = this.mDatabase.query(mTableName, null, selection, selectArgs, groupBy, having, orderBy, limit);

            if (null == cur || !cur.moveToFirst()) {
                return items;
            }

            while (!cur.isAfterLast()) {
                final int id = cur.getInt(0);
                final byte[] data = cur.getBlob(1);
                final int priority = cur.getInt(2);
                final long insertTime = cur.getLong(3);
                final int extend1 = cur.getInt(4);
                final String extend2 = cur.getString(5);
                final StatInfo info = new StatInfo(id, data, priority, insertTime, extend1, extend2);
                items.add(info);

                cur.moveToNext();
            }
        } catch (final Exception e) {
            Logger.e(e);
            stat(READ_FAILED);
        } finally {
            if (null != cur) {
                cur.close();
            }
        }
        return items;
    }

    @Override
    public synchronized int limitSize(final int limit) {
        // Trimming is by row id only; stat gets SIZE_LIMITED just when rows were removed.
        final int result = limitSizeByTime(limit);
        if (result > 0) {
            stat(SIZE_LIMITED);
        }

        return result;
    }

    /**
     * Collects excess ids starting from the lowest priority value, lowest ids first within each
     * priority, then deletes them in one statement. For example, with 110 rows and a limit of 100
     * the excess is 10; if the first priority holds 4 rows, those 4 are taken and the next
     * priority is asked for 6. Returns 0 when there is no excess.
     */
    protected int limitSizeByPriorityAndThenTime(final int limit){
        final int excess = getCount() - limit;
        int deleted = 0;

        if(excess > 0){
            final int[] priorities = StatPriority.getPriorities();
            // Sorted ascending so the smallest priority value is trimmed first.
            Arrays.sort(priorities);
            final List ids = new ArrayList();
            for(final int priority : priorities){
                List tmp = queryIds(priority, excess-deleted);
                if(null != tmp && !tmp.isEmpty()){
                    deleted+=tmp.size();
                    ids.addAll(tmp);
                }
                if(deleted >= excess){
                    break;
                }
            }

            return remove(ids);
        }

        return deleted;
    }

    protected int limitSizeByTime(final int limit) {
        // For example, with 120 rows and a limit of 100 the 20 rows with the lowest ids are
        // deleted.
        int excess = getCount() - limit;

        // remove the oldest rows beyond the limit
        if (excess > 0) {
            // If queryIds returns null, remove returns 0 without running a delete.
            return remove(queryIds(-1, excess));
        }

        return 0;
    }

    @Override
    public synchronized int remove(final long expired) {
        final int result = deleteExpired(expired);
        if (result > 0) {
            // stat gets REMOVE_EXPIRED only when at least one row was deleted.
            stat(REMOVE_EXPIRED);
        }
        return result;
    }

    @Override
    public synchronized int remove(final Collection ids) {
        // A null or empty collection deletes nothing and runs no statement.
        if(null == ids || ids.isEmpty()){
            return 0;
        }

        // Builds the SQL list by appending each non-null id and a comma, then swapping the last
        // comma for a closing parenthesis: ids 3 and 7 give "(3,7," and then "(3,7)". Elements
        // must be Integers.
        final StringBuilder idList = new StringBuilder();
        idList.append('(');
        for(final Integer id : ((Collection<Integer>)ids)){
            if(null != id) {
                idList.append(id).append(',');
            }
        }
        idList.deleteCharAt(idList.length()-1).append(')');

        return deleteByIds(idList.toString());
    }

    /**
     * Event hook that does nothing here; a subclass can override it to record the event codes.
     */
    protected void stat(int eventCode) {
    }
}
