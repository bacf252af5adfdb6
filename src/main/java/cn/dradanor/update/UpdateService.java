/*
 * Maps rows of t_update to and from Update objects through DBOpenHelper. Updater uses it to keep a
 * single version name the user chose to skip. Each method opens the database itself, so no setup
 * is needed beyond the constructor.
 */
package cn.dradanor.update;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UpdateService {
	private DBOpenHelper dbOpenHelper;

	public UpdateService(Context context) {
		this.dbOpenHelper = new DBOpenHelper(context);
	}

	public void save(Update update) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("insert into t_update (isChecked, version) values (?, ?)",
			new Object[] { update.getIsChecked(), update.getVersion() });
	}

	/**
	 * Only the first row of the limit window is read. With no rows, the returned Update is left as
	 * freshly constructed, with its version unset.
	 */
	public Update getCursorScrollData(Integer offset, Integer maxResult) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select id, version, isChecked from t_update limit ?, ?",
			new String[] { offset.toString(), maxResult.toString() });

		Update update = new Update();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				update.setId(cursor.getInt(cursor.getColumnIndex("id")));
				update.setVersion(cursor.getString(cursor.getColumnIndex("version")));
				// isChecked comes back as an integer, and any non-zero value means true.
				update.setIsChecked(cursor.getInt(cursor.getColumnIndex("isChecked")) != 0);
			}
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}

		return update;
	}

	public void update(Update update) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("update t_update set version=?, isChecked=? where id=?",
			new Object[] { update.getVersion(), update.getIsChecked(), update.getId() });
	}

	public void delete(Update update) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("delete from t_update where  id=?", new Object[] { update.getId() });
	}

	public void deleteAll() {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("delete from t_update ", new Object[] {});
	}

	public long getCount() {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// count(id) equals the row count, because id is the primary key and is never null.
		Cursor cursor = db.rawQuery("select count(id) from t_update", null);
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		cursor.close();
		return count;
	}
}
