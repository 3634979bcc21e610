/*
 * Rebuilds a HistoryEntry from one history_view row: the book and lesson builders read the same
 * cursor row, and then position and date are added. deconstruct returns null, and
 * DbHelper.addHistory builds the history values itself.
 */
package com.zallenex.learne.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallenex.learne.data.Book;
import com.zallenex.learne.data.HistoryEntry;
import com.zallenex.learne.data.Lesson;

public class HistoryEntryDataBaseBuilder extends DatabaseBuilder<HistoryEntry> {

	@Override
	public HistoryEntry build(Cursor c) {
		HistoryEntry historyEntry = new HistoryEntry();
		BookDataBaseBuilder builder = new BookDataBaseBuilder();
		// Both builders read from the one row, so the cursor must carry every book and lesson
		// column as well as position and date, as history_view does.
		Book book = builder.build(c);

		LessonDataBaseBuilder builder2 = new LessonDataBaseBuilder();
		Lesson lesson = builder2.build(c);

		historyEntry.setAlbum(book);
		historyEntry.setTrack(lesson);
		historyEntry.historyPosition = c.getInt(c.getColumnIndex("position"));

		historyEntry.setDate(c.getLong(c.getColumnIndex("date")));
		return historyEntry;
	}

	@Override
	public ContentValues deconstruct(HistoryEntry t) {
		return null;
	}

}
