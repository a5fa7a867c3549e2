/*
 * Opens the recordings list database; table creation and the column-keeping upgrade all come from
 * MySQLiteOpenHelper and the arrays passed.
 */
package com.lorvitia.ISee;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** The recordings list, Recording_all_info.db (LocalPlayBack). */
public class PlaybackSQLiteOpenHelper extends MySQLiteOpenHelper {
	public PlaybackSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			String[] tables, String[][] fieldNames, String[][] fieldTypes) {
		super(context, name, factory, version, tables, fieldNames, fieldTypes);
	}
}
