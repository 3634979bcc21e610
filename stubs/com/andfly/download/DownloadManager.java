// Stand-in for the andfly download library: tasks in its own SQLite table, fetched one at a time over HTTP.
package com.andfly.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
    private static final String TABLE = "downloads";
    private static DownloadManager sInstance;

    private final Context mContext;
    private final SQLiteOpenHelper mHelper;
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<DownloadObserver> mObservers = new ArrayList<DownloadObserver>();
    /** Tasks paused or deleted: their running fetch writes no more bytes. */
    private final Set<Long> mStopped = Collections.synchronizedSet(new HashSet<Long>());

    private DownloadManager(Context context) {
        mContext = context;
        mHelper = new SQLiteOpenHelper(context, "andfly_downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT,"
                        + " uri TEXT, dir TEXT, filename TEXT, hint TEXT, title TEXT, extras TEXT,"
                        + " status INTEGER, control INTEGER, total_bytes INTEGER, current_bytes INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** One manager per application; a new application (a new test) gets a new one. */
    public static synchronized DownloadManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            if (sInstance != null) {
                sInstance.mWorker.shutdownNow();
                sInstance.mObservers.clear();
                sInstance.mHelper.close();
            }
            sInstance = new DownloadManager(app);
        }
        return sInstance;
    }

    /** Adds a task fetching url into dir/fileName; returns its id, -1 on failure. */
    public long download(String key, String url, File dir, String fileName, boolean wifiOnly,
            String title, String description, boolean visible, String extras) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("uri", url);
        values.put("dir", dir.getPath());
        values.put("filename", fileName);
        values.put("hint", fileName);
        values.put("title", title);
        values.put("extras", extras);
        values.put("status", Downloads.STATUS_PENDING);
        values.put("control", 0);
        values.put("total_bytes", -1);
        values.put("current_bytes", 0);
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        if (id != -1) {
            start(id);
        }
        notifyChanged();
        return id;
    }

    /** 1 pauses a task that has not succeeded, 0 lets it go on; returns the rows changed. */
    public long setControlStatus(long id, int control) {
        if (control == 1) {
            mStopped.add(id);
        } else {
            mStopped.remove(id);
        }
        ContentValues values = new ContentValues();
        values.put("control", control);
        values.put("status", control == 1 ? Downloads.STATUS_PAUSED : Downloads.STATUS_PENDING);
        int rows = mHelper.getWritableDatabase().update(TABLE, values, "_id = ? AND status <> ?",
                new String[] { String.valueOf(id), String.valueOf(Downloads.STATUS_SUCCESS) });
        if (rows > 0 && control == 0) {
            start(id);
        }
        notifyChanged();
        return rows;
    }

    /** Removes the task; its fetch writes no more bytes. The file stays. */
    public long delete(long id) {
        mStopped.add(id);
        int rows = mHelper.getWritableDatabase().delete(TABLE, "_id = ?",
                new String[] { String.valueOf(id) });
        notifyChanged();
        return rows;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return mHelper.getReadableDatabase().query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
    }

    public void registerDownloadObserver(DownloadObserver observer) {
        mObservers.add(observer);
    }

    public void unregisterDownloadObserver(DownloadObserver observer) {
        mObservers.remove(observer);
    }

    private void notifyChanged() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadObserver observer : new ArrayList<DownloadObserver>(mObservers)) {
                    observer.onDownloadChanged(DownloadManager.this);
                }
            }
        });
    }

    private void start(final long id) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                fetch(id);
            }
        });
    }

    /**
     * Writes the task's state. A running task's write fails once it was paused or deleted
     * meanwhile (or the manager replaced): false then stops the worker.
     */
    private boolean update(long id, int status, long total, long current) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("total_bytes", total);
        values.put("current_bytes", current);
        String where = status == Downloads.STATUS_RUNNING ? "_id = ? AND control = 0" : "_id = ?";
        boolean running = !mWorker.isShutdown() && mHelper.getWritableDatabase().update(TABLE, values,
                where, new String[] { String.valueOf(id) }) > 0;
        notifyChanged();
        return running;
    }

    private void fetch(long id) {
        Cursor c = query(TABLE, null, "_id = ?", new String[] { String.valueOf(id) }, null, null, null, null);
        DownloadInfo info = new DownloadInfo(mContext);
        String url = null;
        if (c.moveToFirst()) {
            info.updateFromDatabase(c);
            url = c.getString(c.getColumnIndexOrThrow("uri"));
        }
        c.close();
        // Only a pending task runs: a resumed task may already have been finished by its old run.
        if (url == null || info.mStatus != Downloads.STATUS_PENDING || info.mControl != 0) {
            return;
        }
        File file = new File(info.mFilePath, info.mFileName);
        long current = info.mCurrentBytes > 0 ? file.length() : 0;
        long total = -1;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (current > 0) {
                conn.setRequestProperty("Range", "bytes=" + current + "-");
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                // The server ignored the range, or this is a fresh start: the file starts over.
                current = 0;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                update(id, code >= 400 ? code : Downloads.STATUS_BAD_REQUEST, total, current);
                return;
            }
            long length = conn.getContentLengthLong();
            total = length < 0 ? -1 : current + length;
            file.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file, current > 0);
            try {
                if (!update(id, Downloads.STATUS_RUNNING, total, current)) {
                    return;
                }
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (mStopped.contains(id)) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    current += n;
                    if (!update(id, Downloads.STATUS_RUNNING, total, current)) {
                        return;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            update(id, Downloads.STATUS_SUCCESS, current, current);
        } catch (Exception e) {
            update(id, Downloads.STATUS_UNKNOWN_ERROR, total, current);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
