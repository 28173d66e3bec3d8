/*
 * Static helpers for the app: an integer setting read from the default shared preferences,
 * deleting a file by path, and the gap between two time zones' offsets.
 */
package com.as.facecapture;

import android.preference.PreferenceManager;

import java.io.File;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

class UtilsApp {
    static final String SETTING_AUTO_DELETE = "auto_delete";
    static final Integer DEFAULT_AUTO_DELETE_DAYS = 30;

    static Integer getIntSetting(String name, Integer defaultValue) {
        // The context comes from App, so this works only after App.onCreate has run.
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getInt(name, defaultValue);
    }

    static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    // The offset, in millis, of zone "to" less that of zone "from" at the given time in seconds.
    static long getTimeZoneOffset(long time, TimeZone from, TimeZone to) {
        // Each zone's offset is taken at that same instant, so a daylight-saving shift in either
        // zone is counted.
        long timeMillis = TimeUnit.SECONDS.toMillis(time);
        return to.getOffset(timeMillis) - from.getOffset(timeMillis);
    }
}
