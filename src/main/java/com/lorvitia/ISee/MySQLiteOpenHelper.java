/*
 * Creates and upgrades an SQLite database from table definitions given as parallel arrays, and
 * wraps query, insert, update and delete so that values pass as string arrays. onCreate uses
 * CREATE TABLE IF NOT EXISTS for each table, so calling it again only adds missing tables.
 * onUpgrade relies on that to recreate renamed tables in their new layout.
 */
package com.lorvitia.ISee;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens a database whose tables are given as parallel arrays: tables[i] has the columns
 * fieldNames[i] of the types fieldTypes[i]. Values go in and out as strings; a null value stays NULL.
 */
public class MySQLiteOpenHelper extends SQLiteOpenHelper {
	private final String[] tables;
	private final String[][] fieldNames;
	private final String[][] fieldTypes;

	public MySQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			String[] tables, String[][] fieldNames, String[][] fieldTypes) {
		super(context, name, factory, version);
		this.tables = tables;
		this.fieldNames = fieldNames;
		this.fieldTypes = fieldTypes;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (int i = 0; i < tables.length; i++) {
			// Example: table camList with names {camId, name} and types {TEXT, TEXT} gives CREATE
			// TABLE IF NOT EXISTS camList (camId TEXT, name TEXT). fieldTypes[i] needs at least as
			// many entries as fieldNames[i].
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tables[i] + " (");
			for (int j = 0; j < fieldNames[i].length; j++) {
				sql.append(j == 0 ? "" : ", ").append(fieldNames[i][j]).append(' ').append(fieldTypes[i][j]);
			}
			db.execSQL(sql.append(')').toString());
		}
	}

	/** Rebuilds each table in its new layout; the rows keep the columns both layouts share. */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int i = 0; i < tables.length; i++) {
			List<String> kept = new ArrayList<String>();
			Cursor c = db.rawQuery("PRAGMA table_info(" + tables[i] + ")", null);
			while (c.moveToNext()) {
				// Column 1 of a table_info row is the column name. Only names that are also in the
				// new layout are copied, so data in columns the layout drops is lost.
				if (Arrays.asList(fieldNames[i]).contains(c.getString(1))) kept.add(c.getString(1));
			}
			c.close();
			// A table that shares no columns is skipped here, and that includes one that does not
			// exist yet, whose table_info is empty. The final onCreate creates it.
			if (kept.isEmpty()) continue;
			String columns = TextUtils.join(", ", kept);
			db.execSQL("ALTER TABLE " + tables[i] + " RENAME TO " + tables[i] + "_old");
			// After the rename only this table is missing, so onCreate recreates it in the new
			// layout and IF NOT EXISTS skips the others.
			onCreate(db);
			db.execSQL("INSERT INTO " + tables[i] + " (" + columns + ") SELECT " + columns + " FROM " + tables[i] + "_old");
			db.execSQL("DROP TABLE " + tables[i] + "_old");
		}
		// Creates any table the loop skipped.
		onCreate(db);
	}

	public Cursor select(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public long insertOrThrow(String table, String[] fields, String[] values) {
		return getWritableDatabase().insertOrThrow(table, null, toContentValues(fields, values));
	}

	public int update(String table, String[] fields, String[] values, String where, String[] whereArgs) {
		return getWritableDatabase().update(table, toContentValues(fields, values), where, whereArgs);
	}

	public int delete(String table, String where, String[] whereArgs) {
		return getWritableDatabase().delete(table, where, whereArgs);
	}

	private static ContentValues toContentValues(String[] fields, String[] values) {
		ContentValues cv = new ContentValues();
		// fields and values are parallel; values must be at least as long as fields.
		for (int i = 0; i < fields.length; i++) {
			if (values[i] == null) cv.putNull(fields[i]);
			else cv.put(fields[i], values[i]);
		}
		return cv;
	}
}
