package com.zallenex.learne.download;

import android.content.ContentValues;
import android.database.Cursor;

import com.andfly.download.DownloadManager;
import com.andfly.download.DownloadObserver;
import com.andfly.download.Downloads;
import com.zallenex.learne.LearnApp;
import com.zallenex.learne.db.DbHelper;

/**
 * Registered by LearnApp for the whole run: marks the download row of every succeeded task
 * complited = 1, so my space and the download screens see it finished.
 */
public class DownloadCompleteObserver implements DownloadObserver {

    @Override
    public void onDownloadChanged(DownloadManager manager) {
        Cursor cursor = manager.query("downloads", new String[] { "_id" }, "status = ?",
                new String[] { String.valueOf(Downloads.STATUS_SUCCESS) }, null, null, null, null);
        ContentValues values = new ContentValues();
        values.put("complited", 1);
        int marked = 0;
        while (cursor.moveToNext()) {
            marked += LearnApp.getLearnApp().getDbHelper().getWritableDatabase().update(
                    DbHelper.DOWNLOAD_TABLE, values, "taskId = ? AND complited = 0",
                    new String[] { cursor.getString(0) });
        }
        cursor.close();
        if (marked > 0) {
            LearnApp.getLearnApp().notifyDownload();
        }
    }
}
