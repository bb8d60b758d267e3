/*
 * Checks whether one inbox message, given by its id, still calls for a flash by querying its read
 * column. isSmsViewed returns false only when the row exists and read is not "1". A null or empty
 * id, a missing row or a read message all return true, and every path that opens a cursor closes
 * it.
 */
package com.valrarix.flashoncall;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

@SuppressWarnings({"ALL", "WeakerAccess"})
public class SMSReadChecker {
    private String smsId;
    private static final String TAG = "SMSReadChecker";
    private ContentResolver contentResolver;

    public SMSReadChecker(String smsId, ContentResolver contentResolver) {
        this.smsId = smsId;
        this.contentResolver = contentResolver;
    }

    public boolean isSmsViewed() {
        if (smsId != null && !smsId.equals("")) {
            Uri uri = Uri.parse("content://sms/inbox");
            // The id is bound as a selection argument rather than concatenated into the query.
            Cursor cursor = contentResolver.query(uri, null, "_id = ?", new String[]{smsId}, null);
            if (cursor != null && cursor.moveToNext()) {
                String read = cursor.getString(cursor.getColumnIndexOrThrow("read"));
                Log.d(TAG, "For ID " + smsId + " status " + read);

                // Compared as a string, so only the exact value "1" counts as read.
                if (read.equals("1")) {
                    cursor.close();
                    Log.d(TAG, "Last sms not new! Stop runner");
                    return true;
                } else {
                    cursor.close();
                    Log.d(TAG, "SMS is new, continue flash");
                    return false;
                }
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                Log.d(TAG, "Last sms not found! Stop runner");
                return true;
            }
        } else {
            return true;
        }
    }
}
