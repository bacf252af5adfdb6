/*
 * Creates the update.db SQLite file with a single t_update table of version strings and isChecked
 * flags, which UpdateService reads and writes.
 */
package cn.dradanor.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
	private static final String dbName = "update.db";
	private static final int dbVersion = 1;
	
	public DBOpenHelper(Context context) {
		super(context, dbName, null, dbVersion);
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table t_update (id integer primary key autoincrement, version varchar(50), isChecked boolean)");
	}

	/**
	 * Empty, so raising dbVersion leaves the existing table unchanged.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
