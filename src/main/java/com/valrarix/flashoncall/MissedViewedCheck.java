package com.valrarix.flashoncall;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Tells whether the user has seen a missed call: the phone changes the call log row's
 * last-modified value when the call is looked at, and removes the row when it is deleted.
 */
public class MissedViewedCheck {
    private ContentResolver contentResolver;
    private long lastModified;
    private String callId;

    public MissedViewedCheck(ContentResolver contentResolver, long lastModified, String callId) {
        this.contentResolver = contentResolver;
        this.lastModified = lastModified;
        this.callId = callId;
    }

    /**
     * Without the call's last-modified value there is nothing to compare with.
     */
    public boolean isMissedModifiedAvailable() {
        return lastModified != 0;
    }

    public boolean isLastMissedCallModified() {
        // Looks up the call by its _id. A missing cursor or a missing row counts as seen.
        Cursor cursor = contentResolver.query(Uri.parse("content://call_log/calls"), null, "_id = ?", new String[]{callId}, null);
        if (cursor == null) return true;
        try {
            if (!cursor.moveToNext()) return true;
            int indexLast = cursor.getColumnIndex("LAST_MODIFIED");
            // A missing LAST_MODIFIED column also counts as changed. Example: stored 100, row now
            // 200 gives true; row still 100 gives false.
            return indexLast == -1 || cursor.getLong(indexLast) != lastModified;
        } finally {
            cursor.close();
        }
    }
}
