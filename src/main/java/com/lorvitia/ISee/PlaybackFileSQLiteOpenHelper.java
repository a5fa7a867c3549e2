/*
 * Opens the database of one recording's frames by its full path. It adds nothing to
 * MySQLiteOpenHelper, so creation and upgrade follow the arrays given.
 */
package com.lorvitia.ISee;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** One recording's frames, opened by its full path (LocalPlayVideoActivity). */
public class PlaybackFileSQLiteOpenHelper extends MySQLiteOpenHelper {
	public PlaybackFileSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			String[] tables, String[][] fieldNames, String[][] fieldTypes) {
		super(context, name, factory, version, tables, fieldNames, fieldTypes);
	}
}
