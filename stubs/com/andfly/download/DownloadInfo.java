// Stand-in for the andfly download library: one task, read from a row of the manager's table.
package com.andfly.download;

import android.content.Context;
import android.database.Cursor;

public class DownloadInfo {
    public long mId;
    public int mStatus;
    public int mControl;
    /** The folder; the file is new File(mFilePath, mFileName). */
    public String mFilePath;
    public String mFileName;
    public String mTitle;
    public long mTotalBytes;
    public long mCurrentBytes;

    public DownloadInfo(Context context) {
    }

    public void updateFromDatabase(Cursor c) {
        mId = c.getLong(c.getColumnIndexOrThrow("_id"));
        mStatus = c.getInt(c.getColumnIndexOrThrow("status"));
        mControl = c.getInt(c.getColumnIndexOrThrow("control"));
        mFilePath = c.getString(c.getColumnIndexOrThrow("dir"));
        mFileName = c.getString(c.getColumnIndexOrThrow("filename"));
        mTitle = c.getString(c.getColumnIndexOrThrow("title"));
        mTotalBytes = c.getLong(c.getColumnIndexOrThrow("total_bytes"));
        mCurrentBytes = c.getLong(c.getColumnIndexOrThrow("current_bytes"));
    }
}
