/*
 * Owns the SQLite database learne.db, which holds five tables and three joined views, and stores
 * history, lessons and favourite books in it. Writes go through updateOrInsert, which updates the
 * matching rows or else inserts a new one. The builder classes turn Book and Lesson objects into
 * column values and turn cursor rows back into objects. History, lesson and book rows are linked
 * only by equal bookId, lessonId and type values, with no foreign keys, so a view shows only what
 * those matching rows supply. Each method fetches the writable database itself.
 */
package com.zallenex.learne.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zallenex.learne.LogUtil;
import com.zallenex.learne.data.Book;
import com.zallenex.learne.data.HistoryEntry;
import com.zallenex.learne.data.Lesson;
import com.zallenex.learne.media.IDbHelper;
import com.zallenex.learne.media.PlaylistEntry;

import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper implements IDbHelper {
	public static final String DATABASE_NAME = "learne.db";

	/**
	 * onUpgrade is empty, so raising this number runs no schema change on existing installs.
	 */
	public static final int DATABASE_VERSION = 1;

	public static final String BOOK_TABLE = "book";
	public static final String LESSON_TABLE = "lesson";
	public static final String HISTORY_TABLE = "history";
	public static final String FAVOUR_TABLE = "favour_table";
	public static final String DOWNLOAD_TABLE = "download";

	// 视图
	public static final String HISTORY_VIEW = "history_view";
	public static final String FAVOUR_VIEW = "favour_view";
	public static final String DOWNLOADING_VIEW = "downloading_view";

	/** 表结构 */

	public static final String CREATE_BOOK = "CREATE TABLE book "
			+ "(_id INTEGER PRIMARY KEY,"
			+ "bookId INTEGER,"
			+ "bookName TEXT,"
			+ "level TEXT,"
			+ "descraption TEXT,"
			+ "image TEXT,"
			+ "count INTEGER,"
			+ "date LONG,"
			+ "largeName TEXT,"
			+ "smallName TEXT);";

	/**
	 * Lesson rows carry bookId and type so that the views can match them against history on all
	 * three of lessonId, bookId and type.
	 */
	public static final String CREATE_LESSON = "CREATE TABLE lesson "
			+ "(_id INTEGER PRIMARY KEY,"
			+ "lessonId INTEGER,"
			+ "bookId INTEGER,"
			+ "lessonName TEXT,"
			+ "url TEXT,"
			+ "duration INTEGER,"
			+ "indexInBook INTEGER,"
			+ "type INTEGER,"
			+ "textFileUrl TEXT," 
			+ "lrcFileUrl TEXT,"
			+ "fileSize INTEGER);";

	/**
	 * addHistory updates the row matching bookId and type, so repeated calls keep one row per pair
	 * and overwrite its lessonId, position and date. history_view uses inner joins, so a history
	 * row with no matching lesson and book rows is left out of getHistoryList.
	 */
	public static final String CREATE_HISTORY = "CREATE TABLE history "
			+ "(_id INTEGER PRIMARY KEY," + "bookId INTEGER,"
			+ "lessonId INTEGER," + "position INTEGER," + "type INTEGER,"
			+ "date LONG);";

	public static final String CREATE_FAVOUR = "CREATE TABLE favour_table "
			+ "(_id INTEGER PRIMARY KEY," + "bookId INTEGER);";

	public static final String CREATE_DOWNLOAD = "CREATE TABLE download "
			+ "(_id INTEGER PRIMARY KEY," + "bookId INTEGER,"
			+ "taskId LONG," + "lessonId INTEGER," + "complited INTEGER);";

	/** 视图结构 */
	public static final String CREATE_HISTORY_VIEW = "CREATE VIEW `history_view` AS "
			+ "SELECT "
			+ "history._id AS _id,"
			+ "history.bookId AS bookId,"
			+ "history.lessonId AS lessonId,"
			+ "history.position AS position,"
			+ "history.type AS type,"
			+ "history.date AS date,"
			+ "book.`bookName` AS bookName,"
			+ "book.`level` AS `level`,"
			+ "book.descraption AS descraption,book.image AS image,"
			+ "book.count AS count,"
			+ "book.largeName AS largeName,"
			+ "book.smallName AS smallName,"
			+ "lesson.`lessonName` AS lessonName,"
			+ "lesson.url AS url,"
			+ "lesson.textFileUrl AS textFileUrl,"
			+ "lesson.lrcFileUrl AS lrcFileUrl,"
			+ "lesson.duration AS duration,"
			+ "lesson.indexInBook AS indexInBook,"
			+ "lesson.fileSize AS fileSize "
			+ "from "
			+ "((`history` join "
			+ "`lesson` on((("
			+ "`history`.`lessonId` = `lesson`.`lessonId`) and (`history`.`bookId` = `lesson`.`bookId`) and (`history`.`type` = `lesson`.`type`)))) join `book` on(("
			+ "`history`.`bookId` = `book`.`bookId`)));";

	/**
	 * The left joins keep a favourite even when its book has no history or lesson rows, leaving
	 * those columns null. A book with history rows for both types appears once per row.
	 */
	public static final String CREATE_FAVOUR_VIEW = "CREATE VIEW `favour_view` AS "
			+ "SELECT "
			+ "book.bookName, book.`level`, book.descraption, book.image, book.count, book.largeName, book.smallName, "
			+ "favour_table._id, favour_table.bookId, "
			+ "history.lessonId, history.position, history.date, "
			+ "lesson.lessonName, "
			+ "lesson.url, "
			+ "lesson.textFileUrl, "
			+ "lesson.lrcFileUrl, "
			+ "lesson.duration, "
			+ "lesson.indexInBook, "
			+ "history.type, lesson.fileSize "
			+ "FROM favour_table "
			+ "LEFT JOIN book ON favour_table.bookId = book.bookId "
			+ "LEFT JOIN history ON book.bookId = history.bookId "
			+ "LEFT JOIN lesson ON history.bookId = lesson.bookId AND history.lessonId = lesson.lessonId AND history.type = lesson.type;";

	/**
	 * Lists download rows with their book details; the book columns are null when that book was
	 * never stored.
	 */
	public static final String CREATE_DOWNLOADING_VIEW = "CREATE VIEW `downloading_view` AS "
			+ "SELECT "
			+ "download._id, download.lessonId, download.complited, "
			+ "book.bookId, book.bookName, book.`level`, book.descraption, book.image, book.count, book.largeName, book.smallName "
			+ "FROM "
			+ "download LEFT JOIN book ON download.bookId = book.bookId;";

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_BOOK);
		db.execSQL(CREATE_LESSON);
		db.execSQL(CREATE_HISTORY);
		db.execSQL(CREATE_FAVOUR);
		db.execSQL(CREATE_DOWNLOAD);

		db.execSQL(CREATE_HISTORY_VIEW);
		db.execSQL(CREATE_FAVOUR_VIEW);
		db.execSQL(CREATE_DOWNLOADING_VIEW);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Saves the playback point plus the lesson and book rows that history_view needs. The history
	 * row is keyed by bookId and type, the lesson row by lessonId, and the book row by bookId, and
	 * each is updated or inserted. The entry's track must be a Lesson and its album a Book, or the
	 * casts throw ClassCastException. The method always returns 0.
	 */
	@Override
	public int addHistory(PlaylistEntry playlistEntry, int currentPosition) {

		LogUtil.d("addHistory++");
		Lesson lesson = (Lesson) playlistEntry.getTrack();

		// Add History
		ContentValues hValues = new ContentValues();
		hValues.put("lessonId", lesson.getId());
		// The lesson's numAlbum is stored as bookId; it must equal the book's id, or history_view
		// finds no book row to join.
		hValues.put("bookId", lesson.getNumAlbum());
		hValues.put("type", lesson.getType());
		hValues.put("position", currentPosition);
		hValues.put("date", System.currentTimeMillis());

		String where = "bookId='" + lesson.getNumAlbum() + "'" + " and "
				+ "type='" + lesson.getType() + "'";

		updateOrInsert(HISTORY_TABLE, where, hValues);

		// Add Lesson
		LessonDataBaseBuilder lessonBuilder = new LessonDataBaseBuilder();
		ContentValues lValues = lessonBuilder.deconstruct(lesson);
		// Matched on lessonId alone, so one row per lessonId is kept and overwritten with the
		// latest bookId and type.
		updateOrInsert(LESSON_TABLE, "lessonId='" + lesson.getId() + "'",
				lValues);

		// Add Book
		Book book = (Book) playlistEntry.getAlbum();
		BookDataBaseBuilder bookBuilder = new BookDataBaseBuilder();
		ContentValues bValues = bookBuilder.deconstruct(book);
		updateOrInsert(BOOK_TABLE, "bookId='" + book.getId() + "'", bValues);

		LogUtil.d("addHistory--");

		return 0;
	}

	@Override
	public List<HistoryEntry> getHistoryList() {
		List<HistoryEntry> list = new ArrayList<HistoryEntry>();

		SQLiteDatabase database = getWritableDatabase();

		Cursor cursor = database.query(HISTORY_VIEW, null, null, null, null,
				null, "date desc");

		if (cursor != null) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				HistoryEntryDataBaseBuilder builder = new HistoryEntryDataBaseBuilder();
				HistoryEntry entry = builder.build(cursor);

				list.add(entry);

				cursor.moveToNext();

			}

			cursor.close();
		}

		return list;
	}

	/**
	 * Returns the newest history_view row for this book and type, or null when there is none. The
	 * limit rides on the orderBy argument because this query overload has no limit parameter.
	 */
	public HistoryEntry getHistory(int bookId, int type) {
		HistoryEntry entry = null;

		SQLiteDatabase database = getWritableDatabase();

		String sql = "bookId='" + bookId + "'" + " and " + "type='" + type
				+ "'";
		Cursor cursor = database.query(HISTORY_VIEW, null, sql, null, null,
				null, "date desc limit 1");

		if (cursor != null) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				HistoryEntryDataBaseBuilder builder = new HistoryEntryDataBaseBuilder();
				entry = builder.build(cursor);

				cursor.moveToNext();

			}

			cursor.close();
		}

		return entry;
	}

	/**
	 * Reads the lesson table directly, so the Lesson comes back with no history data; returns null
	 * when no row has that lessonId.
	 */
	public Lesson getLesson(int lessonId) {
		Lesson lesson = null;

		SQLiteDatabase database = getWritableDatabase();

		String sql = "lessonId = " + lessonId;
		Cursor cursor = database.query(LESSON_TABLE, null, sql, null, null,
				null, "lessonId desc limit 1");

		if (cursor != null) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				LessonDataBaseBuilder builder = new LessonDataBaseBuilder();
				lesson = builder.build(cursor);

				cursor.moveToNext();

			}

			cursor.close();
		}

		return lesson;
	}

	@Override
	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	/**
	 * where must be a complete SQL condition; " limit 1" is appended to it for the existence check
	 * only. If any row matches, every matching row is updated and the number changed is returned.
	 * Otherwise a row is inserted and its row id is returned as an int, or -1 if the insert fails.
	 * For example, the first addFavour for book 7 inserts a row and returns its id, and a second
	 * call updates that row and returns 1.
	 */
	public int updateOrInsert(String table, String where,
			ContentValues contentValues) {
		Cursor c = getWritableDatabase().query(table, null, where + " limit 1",
				null, null, null, null);

		int r = 0;
		if (c != null && c.getCount() > 0) {
			r = getWritableDatabase().update(table, contentValues,
										where, null);
			c.close();
		} else {
			if (c != null) {
				c.close();
			}
			r = (int)getWritableDatabase().insert(table, null, contentValues);
		}

		return r;
	}

	/**
	 * Stores the book row first so favour_view can join its details, then records the id in
	 * favour_table. Calling this twice still leaves one favour row.
	 */
	public void addFavour(Book book) {
		BookDataBaseBuilder bookBuilder = new BookDataBaseBuilder();
		ContentValues bValues = bookBuilder.deconstruct(book);
		updateOrInsert(BOOK_TABLE, "bookId='" + book.getId() + "'", bValues);

		ContentValues values = new ContentValues();
		values.put("bookId", book.getId());

		updateOrInsert(FAVOUR_TABLE, "bookId = '" + book.getId() + "'", values);
	}

	/**
	 * Returns the number of rows deleted, which is 0 if the book was not a favourite. The book row
	 * itself is kept.
	 */
	public int removeFavour(int bookId) {
		SQLiteDatabase database = getWritableDatabase();
		return database.delete(FAVOUR_TABLE, "bookId = '" + bookId + "'", null);
	}

	/**
	 * True only when at least one favour row exists for the id; a null cursor counts as not a
	 * favourite.
	 */
	public boolean isFavour(int bookId) {

		boolean r = true;
		SQLiteDatabase database = getWritableDatabase();

		Cursor cursor = database.query(FAVOUR_TABLE, null, "bookId = '" + bookId + "' limit 1", null, null,
				null, null);

		if (cursor != null) {
			r = cursor.getCount() < 1 ? false : true;
			cursor.close();
		} else {
			r = false;
		}

		return r;
	}
}
