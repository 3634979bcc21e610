/*
 * Database access for media history: the SQLite database, adding playlist entries with an action,
 * and listing history.
 */
package com.zallenex.learne.media;

import android.database.sqlite.SQLiteDatabase;

import com.zallenex.learne.data.HistoryEntry;

import java.util.List;

public interface IDbHelper {

    SQLiteDatabase getDatabase();

    int addHistory(final PlaylistEntry anEntry, int anAction);

    List<HistoryEntry> getHistoryList();
}
