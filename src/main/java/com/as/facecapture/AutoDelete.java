/*
 * Runs a single background pass that deletes records older than a configured number of days,
 * removing each record's stored file and then its database row. startAutoDelete and stopAutoDelete
 * share one static thread field, and a start is skipped while the stored thread is still alive.
 */
package com.as.facecapture;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

class AutoDelete {
    private static AutoDeleteThread thread;

    public static void startAutoDelete() {
        if (thread != null && thread.isAlive()) {
            return;
        }

        Integer days = UtilsApp.getIntSetting(UtilsApp.SETTING_AUTO_DELETE, UtilsApp.DEFAULT_AUTO_DELETE_DAYS);
        // A setting of zero or less disables the pass, and no thread is created.
        if (days > 0) {
            thread = new AutoDeleteThread();
            // days is set before start(), which makes the value visible to the new thread.
            thread.days = days;
            thread.start();
        }
    }

    static void stopAutoDelete() {
        if (thread != null) {
            if (thread.isAlive())
                thread.interrupt();
            thread = null;
        }
    }

    private static class AutoDeleteThread extends Thread {
        private Integer days = UtilsApp.DEFAULT_AUTO_DELETE_DAYS;

        @Override
        public void run() {
            // For 30 days and a clock of 1,700,000,000,000 ms, the cutoff is 1,697,408,000,000 ms,
            // or 1,697,408,000 s, the same unit as the stored time column.
            long timeMillis = Calendar.getInstance().getTimeInMillis() - TimeUnit.DAYS.toMillis(days);
            long timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis);
            List<List<String>> recordsToDel = new ArrayList<>();
            DataBaseHelper.getOlder(timeInSeconds, recordsToDel);

            for (int i = 0; i < recordsToDel.size(); i++) {
                // Element 2 of each row is the name column, used as a file name under the app
                // files directory. A failed file delete is only logged, and the row is still
                // deleted.
                if (!UtilsApp.deleteFile(App.getContext().getFilesDir().getAbsolutePath() + "/" + recordsToDel.get(i).get(2)))
                    Log.e("com.as.facecapture", "Error delete file: " + recordsToDel.get(i).get(2));
                if (!DataBaseHelper.deleteRecord(recordsToDel.get(i).get(0)))
                    Log.e("com.as.facecapture", "Error delete record: " + recordsToDel.get(i).get(0));
            }
        }
    }
}
