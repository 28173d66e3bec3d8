/*
 * Robolectric tests of DataBaseHelper's record store and of AutoDelete's purge, run against the
 * app's real database and files directory. Private static fields are reached by reflection:
 * AutoDelete's thread is joined so a purge has finished before anything is checked, and the
 * database singletons are cleared after each test. Every test starts with a new App, whose start
 * runs a purge that @Before waits for, then adds records, and @After waits again, stops the purge
 * and closes the database before clearing its singletons.
 */
package com.as.facecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * A whole multiple of DAY, so a UTC midnight; the tests use it as a day's start.
     */
    private static final long DAY_START = 1_700_006_400_000L;

    /**
     * setAccessible is needed because these fields are private; callers pass null to get or set
     * them as statics.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // Waits for the purge thread that App or a test started.
    private static void awaitPurge() throws Exception {
        // Null when no purge thread has been started, so there is nothing to join.
        Thread thread = (Thread) field(AutoDelete.class, "thread").get(null);
        if (thread != null)
            thread.join();
    }

    // App's start purges its new, empty database: wait for it before a test adds records.
    @Before
    public void awaitStartPurge() throws Exception {
        awaitPurge();
    }

    // Robolectric keeps static fields from test to test: the next App starts without this database.
    @After
    public void closeApp() throws Exception {
        // The purge is awaited before the database is closed, and the static references are
        // cleared last, so the next test's App opens a new database.
        awaitPurge();
        AutoDelete.stopAutoDelete();
        DataBase.getInstance(App.getContext()).close();
        field(DataBaseHelper.class, "dataBase").set(null, null);
        field(DataBaseHelper.class, "database").set(null, null);
        field(DataBase.class, "instance").set(null, null);
    }

    private static List<List<String>> allRecords() {
        List<List<String>> rows = new ArrayList<>();
        // Long.MAX_VALUE is later than every stored time, so this returns every record, oldest
        // first.
        DataBaseHelper.getOlder(Long.MAX_VALUE, rows);
        return rows;
    }

    private static List<String> names(List<List<String>> rows) {
        // Index 2 of a row holds the file name; index 0 holds the record id.
        return rows.stream().map(row -> row.get(2)).collect(Collectors.toList());
    }

    @Test
    public void appStartsAndStoresCaptureInWholeSeconds() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // DAY_START + 3_600_999 ms is stored as 1_700_006_400 + 3_600 = 1700010000 seconds,
        // because the 999 ms are dropped.
        assertTrue(DataBaseHelper.addRecord(DAY_START + 3_600_999L, "a.jpg", "no face"));
        List<List<String>> rows = new ArrayList<>();
        DataBaseHelper.getRecords(DAY_START, rows);
        assertEquals(1, rows.size());
        // Column 0, the generated id, is skipped.
        assertEquals(List.of("1700010000", "a.jpg", "no face", "0"), rows.get(0).subList(1, 5));
    }

    @Test
    public void dayGivesItsRecordsNewestFirst() {
        DataBaseHelper.addRecord(DAY_START - 1000, "before.jpg", "");
        DataBaseHelper.addRecord(DAY_START, "midnight.jpg", "");
        DataBaseHelper.addRecord(DAY_START + 1000, "first.jpg", "");
        DataBaseHelper.addRecord(DAY_START + 5000, "last.jpg", "");
        DataBaseHelper.addRecord(DAY_START + DAY, "after.jpg", "");
        List<List<String>> rows = new ArrayList<>();
        DataBaseHelper.getRecords(DAY_START, rows);
        // The day is half-open: midnight.jpg at DAY_START is in, before.jpg and after.jpg at
        // DAY_START + DAY are out, and rows come newest first.
        assertEquals(List.of("last.jpg", "first.jpg", "midnight.jpg"), names(rows));
        assertTrue(DataBaseHelper.haveCurrentDay(DAY_START));
        // after.jpg, the next day's only record, sits exactly on that day's start.
        assertTrue(DataBaseHelper.haveCurrentDay(DAY_START + DAY));
        // Two days on there is no record, so this is false.
        assertFalse(DataBaseHelper.haveCurrentDay(DAY_START + 2 * DAY));
    }

    @Test
    public void navigatesToLocalMidnightOfNearestDayWithRecords() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is restored in finally; here local midnight falls
        // four hours after UTC midnight.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Calendar calendar = Calendar.getInstance();
            // clear() zeroes the time fields, so today is a local midnight.
            calendar.clear();
            calendar.set(2024, Calendar.JULY, 10);
            long today = calendar.getTimeInMillis();
            // 21:00 local is already the next day in UTC; the next record sits on its day's start.
            DataBaseHelper.addRecord(today - 3 * DAY + TimeUnit.HOURS.toMillis(21), "a.jpg", "");
            DataBaseHelper.addRecord(today + 2 * DAY, "b.jpg", "");
            // The previous day is the local midnight of a.jpg's local day, not of its UTC day.
            assertEquals(today - 3 * DAY, DataBaseHelper.getPrevDay(today));
            // The empty day between today and b.jpg is skipped.
            assertEquals(today + 2 * DAY, DataBaseHelper.getNextDay(today));
            // 0 means no day with records lies before or after the one given.
            assertEquals(0, DataBaseHelper.getPrevDay(today - 3 * DAY));
            assertEquals(0, DataBaseHelper.getNextDay(today + 2 * DAY));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void deletesOneRecordById() {
        DataBaseHelper.addRecord(1_000_000L, "a.jpg", "");
        DataBaseHelper.addRecord(2_000_000L, "b.jpg", "");
        // Rows come oldest first, so this is a.jpg's id.
        String id = allRecords().get(0).get(0);
        assertTrue(DataBaseHelper.deleteRecord(id));
        // The row is already gone, so a second delete reports false.
        assertFalse(DataBaseHelper.deleteRecord(id));
        assertEquals(List.of("b.jpg"), names(allRecords()));
    }

    @Test
    public void deleteAllLeavesNoRecord() {
        DataBaseHelper.addRecord(1_000_000L, "a.jpg", "");
        DataBaseHelper.addRecord(2_000_000L, "b.jpg", "");
        DataBaseHelper.deleteAll();
        assertTrue(allRecords().isEmpty());
        // The table can still take records after everything is deleted.
        assertTrue(DataBaseHelper.addRecord(3_000_000L, "c.jpg", ""));
    }

    @Test
    public void autoDeletePurgesOldRecordsWithTheirFiles() throws Exception {
        File dir = App.getContext().getFilesDir();
        // Real files let the test check that the purge removes a record's file along with the
        // record.
        for (String name : new String[]{"old.jpg", "mid.jpg", "new.jpg"})
            assertTrue(new File(dir, name).createNewFile());
        long now = System.currentTimeMillis();
        DataBaseHelper.addRecord(now - 40 * DAY, "old.jpg", "");
        // missing.jpg has no file, yet its record is still purged.
        DataBaseHelper.addRecord(now - 35 * DAY, "missing.jpg", "");
        DataBaseHelper.addRecord(now - 20 * DAY, "mid.jpg", "");
        DataBaseHelper.addRecord(now - DAY, "new.jpg", "");

        // App's start purges with the default of 30 days.
        RuntimeEnvironment.getApplication().onCreate();
        awaitPurge();
        assertEquals(List.of("mid.jpg", "new.jpg"), names(allRecords()));
        assertFalse(new File(dir, "old.jpg").exists());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        settings.edit().putInt(UtilsApp.SETTING_AUTO_DELETE, 0).commit();
        // Stopping and restarting makes the purge use the new setting.
        AutoDelete.stopAutoDelete();
        AutoDelete.startAutoDelete();
        awaitPurge();
        // A setting of 0 removes nothing.
        assertEquals(2, allRecords().size());

        settings.edit().putInt(UtilsApp.SETTING_AUTO_DELETE, 10).commit();
        AutoDelete.stopAutoDelete();
        AutoDelete.startAutoDelete();
        awaitPurge();
        // With 10 days, mid.jpg (20 days old) goes and new.jpg (1 day old) stays, along with its
        // file.
        assertEquals(List.of("new.jpg"), names(allRecords()));
        assertFalse(new File(dir, "mid.jpg").exists());
        assertTrue(new File(dir, "new.jpg").exists());
    }
}
