package com.cms.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The vehicle list as last loaded from the web service. Columns in order: _id, terminal_id,
 * car_license, ip, port, status (the drawable id of the status icon). Every call opens the
 * database again if closeConnect closed it.
 */
public class VehicleDatabase extends SQLiteOpenHelper {
	private static final String TABLE = "vehicle";

	private VehicleDatabase(Context context) {
		super(context, "vehicle.db", null, 1);
	}

	public static VehicleDatabase newInstance(Context context) {
		return new VehicleDatabase(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "terminal_id TEXT, car_license TEXT, ip TEXT, port TEXT, status TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public void add(String terminalId, String carLicense, String ip, String port, String status) {
		ContentValues values = new ContentValues();
		values.put("terminal_id", terminalId);
		values.put("car_license", carLicense);
		values.put("ip", ip);
		values.put("port", port);
		values.put("status", status);
		getWritableDatabase().insert(TABLE, null, values);
	}

	public Cursor getAll() {
		return getWritableDatabase().query(TABLE, null, null, null, null, null, null);
	}

	/** The rows whose licence contains the text. */
	public Cursor getVehicleMatches(String text) {
		return getWritableDatabase().query(TABLE, null, "car_license LIKE ?",
				new String[] { "%" + text + "%" }, null, null, null);
	}

	/** A cursor already on the row of that licence. */
	public Cursor getVehicleByCarLicense(String carLicense) {
		Cursor cursor = getWritableDatabase().query(TABLE, null, "car_license = ?",
				new String[] { carLicense }, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	public void deleteAllData() {
		getWritableDatabase().delete(TABLE, null, null);
	}

	public void beginTransaction() {
		getWritableDatabase().beginTransaction();
	}

	/** Commits the transaction that beginTransaction opened. */
	public void endTreansaction() {
		SQLiteDatabase db = getWritableDatabase();
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void closeConnect() {
		close();
	}
}
