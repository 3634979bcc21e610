/*
 * Maps a Lesson to and from a lesson table row, or any cursor row with the same column names, such
 * as history_view. The lesson's album number is stored in the bookId column.
 */
package com.zallenex.learne.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallenex.learne.data.Lesson;

public class LessonDataBaseBuilder extends DatabaseBuilder<Lesson> {

	@Override
	public Lesson build(Cursor c) {
		Lesson lesson = new Lesson();
		lesson.setId(c.getInt(c.getColumnIndex("lessonId")));
		lesson.setNumAlbum(c.getInt(c.getColumnIndex("bookId")));
		lesson.setName(c.getString(c.getColumnIndex("lessonName")));
		lesson.setUrl(c.getString(c.getColumnIndex("url")));
		lesson.textFileUrl = c.getString(c.getColumnIndex("textFileUrl"));
		lesson.lrcFileUrl = c.getString(c.getColumnIndex("lrcFileUrl"));
		lesson.setDuration(c.getInt(c.getColumnIndex("duration")));
		lesson.setIndex(c.getInt(c.getColumnIndex("indexInBook")));
		// type keeps the net and local copies of one lesson apart. History and both joined views
		// match on it together with lessonId and bookId.
		lesson.setType(c.getInt(c.getColumnIndex("type")));
		lesson.fileSize = c.getInt(c.getColumnIndex("fileSize"));
		return lesson;
	}

	@Override
	public ContentValues deconstruct(Lesson lesson) {
		// deconstruct writes the same ten columns that build reads, which keeps the two in step.
		// Adding a field means changing both methods and the lesson schema.
		ContentValues contentValues = new ContentValues();
		contentValues.put("lessonId", lesson.getId());
		contentValues.put("bookId", lesson.getNumAlbum());
		contentValues.put("lessonName", lesson.getName());
		contentValues.put("url", lesson.getUrl());
		contentValues.put("textFileUrl", lesson.textFileUrl);
		contentValues.put("lrcFileUrl", lesson.lrcFileUrl);
		contentValues.put("duration", lesson.getDuration());
		contentValues.put("indexInBook", lesson.getIndex());
		contentValues.put("type", lesson.getType());
		contentValues.put("fileSize", lesson.fileSize);
		return contentValues;
	}

}
