/*
 * Checks DefaultAcLogDao under Robolectric. Rows added with a time and a priority are stored as
 * encrypted blobs and read back through fetch, which filters by time and priority. They are then
 * removed by id, by time, or by trimming to a size. It also checks a DAO built on a database whose
 * table the caller made, and that fetch skips rows that fail to decrypt.
 */
package com.selberix.aclog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DefaultAcLogDaoTest {

    @Test
    public void storesEncryptedRowsAndFetchesTrimsAndRemovesThem() {
        DefaultAcLogDao dao = new DefaultAcLogDao(RuntimeEnvironment.getApplication(), "custom.db", "events");
        dao.add(1000L, 1, "one");
        // A list adds one row per element, so the count is 1 + 3 = 4.
        dao.add(2000L, 2, Arrays.asList("two", "three", "four"));
        assertEquals(4, dao.getCount());

        // Reads the column directly through the package-visible mDatabase to show the stored bytes
        // differ from the plaintext, while decrypt gives them back.
        Cursor cur = dao.mDatabase.rawQuery("select data from events where priority = ?", new String[]{"1"});
        cur.moveToFirst();
        byte[] blob = cur.getBlob(0);
        cur.close();
        assertFalse(Arrays.equals("one".getBytes(), blob));
        assertArrayEquals("one".getBytes(), dao.decrypt(blob));

        // Only rows inserted before the given time, of that priority, newest first up to size.
        assertTrue(dao.fetch(2000L, 2).isEmpty());
        // At 2000 nothing matched because the row time 2000 is not before 2000; at 2001 all three
        // priority-2 rows qualify and size 2 keeps "four" and "three".
        Map newest = dao.fetch(2001L, 2, 2);
        assertEquals(2, newest.size());
        assertTrue(newest.containsValue("four") && newest.containsValue("three"));
        assertEquals(Collections.singletonList("one"), dao.fetch(2001L, 1).values().stream().toList());

        // The map's keys serve as row ids for remove, which returns how many rows went; an empty
        // collection removes none.
        assertEquals(2, dao.remove(newest.keySet()));
        assertEquals(0, dao.remove(Collections.emptyList()));
        // Oldest ids go first.
        assertEquals(1, dao.limitSize(1));
        // Two rows were left, "one" and "two"; trimming to one dropped "one", the older, so "two"
        // remains.
        assertEquals("two", dao.fetch(2001L, 2).values().iterator().next());
        // remove by time counts rows before it: none before 2000, the row at 2000 before 2001.
        assertEquals(0, dao.remove(2000L));
        assertEquals(1, dao.remove(2001L));
        assertEquals(0, dao.getCount());

        dao.close();
        // After close, getCount gives 0 rather than throwing.
        assertEquals(0, dao.getCount());
    }

    @Test
    public void worksOnAnOpenDatabaseWhoseTableTheCallerMade() {
        // The in-memory database gets its table from CREATE_TABLE_SQL, a format string that takes
        // the table name, before the open database goes to the two-argument constructor.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL(String.format(DefaultAcLogDao.CREATE_TABLE_SQL, "own"));
        DefaultAcLogDao dao = new DefaultAcLogDao(db, "own");
        dao.add(5L, 1, "kept");
        assertEquals(Collections.singletonList("kept"), dao.fetch(6L, 1).values().stream().toList());
        dao.close();
    }

    @Test
    public void undecryptableRowsAreSkippedByFetch() {
        // This constructor's table is stat, which the raw insert below writes to directly.
        DefaultAcLogDao dao = new DefaultAcLogDao(RuntimeEnvironment.getApplication());
        dao.add(1L, 1, "good");
        // Three bytes that were never encrypted; fetch leaves this row out instead of failing.
        dao.mDatabase.execSQL("insert into stat (data, priority, insert_time) values (?, 1, 1)", new Object[]{new byte[]{1, 2, 3}});
        assertEquals(Collections.singletonList("good"), dao.fetch(2L, 1).values().stream().toList());
        dao.close();
    }
}
