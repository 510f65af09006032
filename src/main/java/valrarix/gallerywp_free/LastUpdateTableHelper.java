/*
 * Creates the LastUpdate table, whose timestamp the Image triggers overwrite on every change, and
 * inserts one initial row so those UPDATE statements have a row to change. An upgrade drops and
 * recreates the table, which resets the stamp to the current time.
 */
package valrarix.gallerywp_free;

import android.database.sqlite.SQLiteDatabase;

class LastUpdateTableHelper {
	public static void createLastUpdateTable(SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder();

		builder.append("CREATE TABLE LastUpdate\n");
		builder.append("(\n");
		// _id column
		builder.append("\t").append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,\n");
		// last_update column
		builder.append("\t").append("last_update").append(" DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP\n");
		builder.append(")");

		db.execSQL(builder.toString());
		builder = new StringBuilder();

		builder.append("INSERT INTO LastUpdate").append(" ( ").append("last_update").append(" ) VALUES ( DATETIME() )");
		db.execSQL(builder.toString());
	}

	public static void upgradeLastUpdateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS LastUpdate");
		createLastUpdateTable(db);
	}
}
