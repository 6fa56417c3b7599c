/*
 * SQLite store of how far each download thread got, one row per id, datatype and threadid, so
 * downloads can resume. resetThreadData upserts a thread's position and getDownloadPositionById
 * reads them back indexed by thread number. updateThreadState sets the state on all of an item's
 * rows, and resetData deletes them. Schema version is 1 and onUpgrade does nothing.
 */
package com.welrerio.ge.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrerio.ge.util.FileDownloadThread;

/**
 * 每个下载元素（id, dataType）各下载线程保存的位置
 */
public class DownPositionDB extends SQLiteOpenHelper {

	/** 一个下载元素最多的线程数（DownTask.threadCount） */
	private static final int THREAD_COUNT = 5;
	private static final String TABLE = "down_position";
	private static final String WHERE = "id = ? AND datatype = ?";

	public DownPositionDB(Context context) {
		super(context, "down_position.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite primary key is what makes CONFLICT_REPLACE in resetThreadData overwrite a
		// thread's earlier row instead of adding a second one.
		db.execSQL("CREATE TABLE " + TABLE + " (id TEXT, datatype TEXT, threadid INTEGER, position INTEGER,"
				+ " state INTEGER, PRIMARY KEY (id, datatype, threadid))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean isExist(String id, String dataType) {
		Cursor cursor = getReadableDatabase().query(TABLE, null, WHERE, new String[] { id, dataType }, null, null, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/** 以线程号为下标的保存位置，没有保存的为 0 */
	public long[] getDownloadPositionById(String id, String dataType) {
		// Stored thread ids must be 0 to 4, or the array write throws; rows (0, 1200) and (2, 800)
		// give [1200, 0, 800, 0, 0].
		long[] positions = new long[THREAD_COUNT];
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "threadid", "position" }, WHERE,
				new String[] { id, dataType }, null, null, null);
		try {
			while (cursor.moveToNext()) {
				positions[cursor.getInt(0)] = cursor.getLong(1);
			}
		} finally {
			cursor.close();
		}
		return positions;
	}

	/** 保存一个线程下载到的位置 */
	public void resetThreadData(long position, String id, String dataType, int threadId, FileDownloadThread thread) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("datatype", dataType);
		values.put("threadid", threadId);
		values.put("position", position);
		// Each save writes state 1, so it undoes an earlier updateThreadState(2) for that row.
		values.put("state", 1);
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** 线程状态：1 下载中，2 下载完成 */
	public void updateThreadState(int state, String id, String dataType) {
		ContentValues values = new ContentValues();
		values.put("state", state);
		// Changes every thread row of the item in one update.
		getWritableDatabase().update(TABLE, values, WHERE, new String[] { id, dataType });
	}

	/** 清除一个下载元素保存的位置 */
	public void resetData(String id, String dataType) {
		getWritableDatabase().delete(TABLE, WHERE, new String[] { id, dataType });
	}
}
