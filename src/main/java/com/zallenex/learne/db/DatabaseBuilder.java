/*
 * Two-way mapping contract: build reads the cursor's current row into a T, and deconstruct turns a
 * T into column values for insert or update.
 */
package com.zallenex.learne.db;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class DatabaseBuilder<T> {

	public abstract T build(Cursor c);
	
	public abstract ContentValues deconstruct(T t);
}
