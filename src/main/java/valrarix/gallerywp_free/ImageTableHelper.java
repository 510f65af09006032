/*
 * Creates the Image table, which holds one row per image path with a selected flag and a
 * media-store bucket id, and copies a legacy comma-separated path list from shared preferences
 * into it. After every insert, update or delete on Image, a trigger stamps the LastUpdate table
 * with the current time, so LastUpdate must exist before Image rows change. An upgrade drops the
 * table and its triggers and rebuilds them, so every stored selection is lost.
 */
package valrarix.gallerywp_free;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore.Images;
import android.text.TextUtils;

import java.util.Locale;

class ImageTableHelper {
	public static void migratePreferenceImages(Context context, SQLiteDatabase db) {
		SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
		String imagePaths = prefs.getString("pref_images", "");

		if (!TextUtils.isEmpty(imagePaths)) {
			String [] paths = imagePaths.split(",");

			if (paths.length > 0) {
				db.beginTransaction();

				try {
					int readCount = 0;
					for (int i = 0; i < paths.length; i++) {
						String path = paths[i].trim();

						if (!TextUtils.isEmpty(path)) {
							// find the bucket_id value for the particular path
							long bucketId = 0;
							ContentResolver resolver = context.getContentResolver();
							// Finds the media-store rows whose file path matches exactly. The
							// first non-zero bucket id is used, and a path with no match keeps 0
							// and is skipped.
							Cursor c = resolver.query(Images.Media.EXTERNAL_CONTENT_URI,
									new String [] { Images.Media._ID, Images.Media.DATA, Images.Media.BUCKET_ID },
									Images.Media.DATA + " = ?", new String [] { path }, null);
							final int COLUMN_BUCKET_ID = c.getColumnIndexOrThrow(Images.Media.BUCKET_ID);

							while (c.moveToNext()) {
								bucketId = c.getLong(COLUMN_BUCKET_ID);

								if (bucketId != 0) {
									break;
								}
							}

							c.close();

							if (bucketId != 0) {
								StringBuilder builder = new StringBuilder();

								builder.append("INSERT OR REPLACE INTO\n");
								builder.append("\tImage\n");
								builder.append("\t(\n");
								builder.append("\t\t").append("_id").append(",\n");
								builder.append("\t\t").append("name").append(",\n");
								builder.append("\t\t").append("selected").append(",\n");
								builder.append("\t\t").append("bucket_id").append("\n");
								builder.append("\t)\n");
								builder.append("VALUES\n");
								builder.append("\t(\n");
								// inner query that obtains the _id for existing records
								builder.append("\t\t( SELECT ").append("_id").append(" FROM Image WHERE ").append("name").append(" = '").append(path.replace("'", "''")).append("' ),\n");
								// name
								builder.append("\t\t'").append(path.replace("'", "''")).append("',\n");
								// selected
								builder.append("\t\t").append(1).append(",\n");
								// bucket id
								builder.append("\t\t").append((int)bucketId).append("\n");
								builder.append("\t)");

								// The subquery returns the _id of the existing row when the name
								// is already stored, so INSERT OR REPLACE overwrites that row.
								// Otherwise it yields NULL and a new _id is assigned, which keeps
								// one row per name.
								db.execSQL(builder.toString());

								// limit the number of changes
								if (++readCount > 20) {
									// The counter grows after each insert, so at most 21 paths are
									// written. With 25 matched paths, the last 4 are not stored.
									break;
								}
							}
						}
					}

					// Without this call, endTransaction rolls back every insert, and that is what
					// happens when any statement or query throws.
					db.setTransactionSuccessful();
				}
				catch (Exception e) {
					// ignore
				}
				finally {
					db.endTransaction();
				}

				SharedPreferences.Editor editor = prefs.edit();

				// The list is cleared whether or not the transaction committed, so migration is
				// attempted only once.
				editor.putString("pref_images", "");
				editor.commit();
			}
		}
	}

	public static void createImageTable(SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder();

		builder.append("CREATE TABLE Image\n");
		builder.append("(\n");
		// _id column
		builder.append("\t").append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,\n");
		// name column
		builder.append("\t").append("name").append(" VARCHAR(256) NOT NULL,\n");
		// selected column
		builder.append("\t").append("selected").append(" INTEGER NOT NULL,\n");
		// bucket_id column
		builder.append("\t").append("bucket_id").append(" INTEGER NOT NULL\n");
		builder.append(")");
		db.execSQL(builder.toString());

		// Each trigger rewrites every LastUpdate row with the current time, so a reader can
		// compare that stamp to detect any change to Image.
		db.execSQL(String.format(Locale.US,
				"CREATE TRIGGER %s AFTER %s ON Image BEGIN UPDATE LastUpdate SET %s = DATETIME(); END",
				"Trigger_Image_INSERT",
				"INSERT",
				"last_update"
		));
		db.execSQL(String.format(Locale.US,
				"CREATE TRIGGER %s AFTER %s ON Image BEGIN UPDATE LastUpdate SET %s = DATETIME(); END",
				"Trigger_Image_UPDATE",
				"UPDATE",
				"last_update"
		));
		db.execSQL(String.format(Locale.US,
				"CREATE TRIGGER %s AFTER %s ON Image BEGIN UPDATE LastUpdate SET %s = DATETIME(); END",
				"Trigger_Image_DELETE",
				"DELETE",
				"last_update"
		));
	}

	public static void upgradeImageTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both version numbers are ignored, and any upgrade discards every row.
		db.execSQL("DROP TABLE IF EXISTS Image");
		createImageTable(db);
	}
}
