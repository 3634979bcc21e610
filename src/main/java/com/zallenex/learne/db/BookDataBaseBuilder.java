/*
 * Maps a Book to and from a book table row, or any cursor row with the same column names, such as
 * history_view.
 */
package com.zallenex.learne.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallenex.learne.data.Book;

public class BookDataBaseBuilder extends DatabaseBuilder<Book> {

	@Override
	public Book build(Cursor c) {
		Book book = new Book();
		// Columns are looked up by name, so the cursor must carry every one of these columns;
		// getColumnIndex returns -1 for a column it lacks.
		book.setId(c.getInt(c.getColumnIndex("bookId")));
		book.setName(c.getString(c.getColumnIndex("bookName")));
		book.setLevel(c.getString(c.getColumnIndex("level")));
		book.setDescription(c.getString(c.getColumnIndex("descraption")));
		book.setImage(c.getString(c.getColumnIndex("image")));
		book.setCount(c.getInt(c.getColumnIndex("count")));
		book.largeName = c.getString(c.getColumnIndex("largeName"));
		book.smallName = c.getString(c.getColumnIndex("smallName"));
		return book;
	}

	@Override
	public ContentValues deconstruct(Book book) {

		ContentValues contentValues = new ContentValues();
		contentValues.put("bookId", book.getId());
		contentValues.put("bookName", book.getName());
		contentValues.put("level", book.getLevel());
		contentValues.put("descraption", book.getDescription());
		contentValues.put("image", book.getImage());
		contentValues.put("count", book.getCount());
		contentValues.put("largeName", book.largeName);
		contentValues.put("smallName", book.smallName);
		// date is the time of the write in epoch milliseconds. build does not read it back, and
		// favour is not stored in this table at all.
		contentValues.put("date", System.currentTimeMillis());
		return contentValues;
	}

}
