/*
 * Does all database and media-store work for image selections on a background thread for
 * ImageSelectionManager. Other threads queue names to look up, per-name selection changes,
 * bucket-wide select or clear requests, reloads and a stop, all under one lock, and then wake the
 * thread. In each pass, run snapshots and clears that queue. Outside the lock, it applies any
 * bucket request, writes the queued selections, and then either stops or loads selections and
 * reports them to the owner's selectionListener and pathsListener. Each database phase is
 * bracketed by ImageSelectionManager.acquire and release, and for the write phases readLastUpdate
 * does the release.
 */
package valrarix.gallerywp_free;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore.Images;
import android.util.LongSparseArray;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ImageUpdateThread extends Thread {
	/**
	 * Guards every mutable field below. The request methods change these fields and notify, and
	 * run reads and resets them in a single block.
	 */
	private final Object lock = new Object();
	private boolean stopRequested = false;
	private boolean reloadRequested = false;
	private boolean selectedOnly = false;
	private boolean bucketRequested = false;
	private boolean bucketSelected = false;
	private long bucketId = 0;
	/**
	 * Names queued by addName, grouped by bucket id; duplicates are kept.
	 */
	private LongSparseArray<ArrayList<String>> pendingNames = new LongSparseArray<ArrayList<String>>();
	/**
	 * Selection changes queued by addSelection, grouped by bucket id. A later call for the same
	 * name replaces the earlier value.
	 */
	private LongSparseArray<HashMap<String, Boolean>> pendingSelections = new LongSparseArray<HashMap<String, Boolean>>();
	/**
	 * Stays true until run has finished migrating the legacy preferences.
	 */
	private boolean initializing = true;
	/**
	 * Set by requestBucketSelection and consumed in applyBucketSelection to decide whether
	 * onLoadFinished is reported.
	 */
	private boolean selectionChanged = false;
	final ImageSelectionManager owner;

	public ImageUpdateThread(ImageSelectionManager owner) {
		this.owner = owner;
		this.setName(getClass().toString());
		this.setPriority(Thread.NORM_PRIORITY);
	}

	/**
	 * Copies the LastUpdate stamp into pref_image_list_update_time. The caller must already have
	 * called ImageSelectionManager.acquire, because this method closes the helper and releases. If
	 * the query fails before a value is read, the preference is left unchanged.
	 */
	private void readLastUpdate(SQLiteOpenHelper helper) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String lastUpdate = "";

		try {
			cursor = db.query("LastUpdate",
					new String [] { "last_update" },
					null, null, null, null, null, "1");
			final int COLUMN_UPDATE = cursor.getColumnIndexOrThrow("last_update");

			while (cursor.moveToNext()) {
				if (!TextUtils.isEmpty(lastUpdate = cursor.getString(COLUMN_UPDATE))) {
					break;
				}
			}
		}
		catch (Exception e) {
			// ignore
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// close the database for now
		helper.close();
		ImageSelectionManager.release(this);

		if (!TextUtils.isEmpty(lastUpdate)) {
			SharedPreferences prefs = owner.appContext.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);

			// Committing only when the stamp differs avoids rewriting the preferences on every
			// pass.
			if (!TextUtils.equals(prefs.getString("pref_image_list_update_time", ""), lastUpdate)) {
				SharedPreferences.Editor editor = prefs.edit();

				editor.putString("pref_image_list_update_time", lastUpdate);
				editor.commit();
			}
		}
	}

	/**
	 * Writes each queued name with its flag and bucket id as one upsert, then reports the written
	 * entries. When every bucket map is empty, it returns without acquiring or opening the
	 * database.
	 */
	private void saveSelections(SQLiteOpenHelper helper, LongSparseArray<? extends Map<String, Boolean>> selections) {
		boolean anyChanges = false;

		for (int i = 0; i < selections.size(); i++) {
			final Map<String, Boolean> selection = selections.valueAt(i);

			if (selection.size() > 0) {
				anyChanges = true;
				break;
			}
		}

		if (anyChanges) {
			ImageSelectionManager.acquire(this);

			SQLiteDatabase db = helper.getWritableDatabase();
			anyChanges = false;
			// Collects only the entries whose statement ran, so the listener sees exactly what was
			// written.
			LongSparseArray<HashMap<String, Boolean>> updates = new LongSparseArray<HashMap<String, Boolean>>();

			db.beginTransaction();

			try {
				for (int i = 0; i < selections.size(); i++) {
					long key = selections.keyAt(i);
					Map<String, Boolean> bucketSelections = selections.valueAt(i);

					for (Map.Entry<String, Boolean> entry : bucketSelections.entrySet()) {
						String name = entry.getKey();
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
						builder.append("\t\t( SELECT ").append("_id").append(" FROM Image WHERE ").append("name").append(" = '").append(name.replace("'", "''")).append("' ),\n");
						// name
						builder.append("\t\t'").append(name.replace("'", "''")).append("',\n");
						// selected
						builder.append("\t\t").append(entry.getValue() ? 1 : 0).append(",\n");
						// bucket id
						builder.append("\t\t").append((int)key).append("\n");
						builder.append("\t)");

						db.execSQL(builder.toString());
						HashMap<String, Boolean> update = updates.get(key);

						if (update == null) {
							updates.put(key, update = new HashMap<String, Boolean>());
						}

						update.put(entry.getKey(), entry.getValue());

						// When another thread is waiting, this may commit the work done so far and
						// start a new transaction, so rows written before a later failure can stay
						// committed.
						db.yieldIfContendedSafely();
					}
				}

				db.setTransactionSuccessful();
				// Reached only if no statement threw. On a failure, anyChanges stays false, no
				// listener call is made and endTransaction rolls back.
				anyChanges = true;
			}
			catch (Exception e) {
				// ignore
			}
			finally {
				db.endTransaction();
			}

			// The readLastUpdate call after notifying also pairs with the acquire above, so it
			// runs even when the transaction failed.
			SelectionListener listener = owner.selectionListener;

			if (anyChanges && listener != null) {
				listener.onSelectionChanged(updates);
			}

			// update the last update time
			readLastUpdate(helper);
		}
	}

	/**
	 * Reports the stored flags for the queued names. When pathsToLoad is null, it reports every
	 * row, or only selected rows. A non-null map whose lists are all empty does nothing, which is
	 * what happens on an idle pass.
	 */
	private void loadSelections(SQLiteOpenHelper helper, LongSparseArray<? extends List<String>> pathsToLoad, boolean selectedOnly) {
		// build where clause to obtain the required image information
		String where = null;
		// a null list loads everything, otherwise only proceed if any paths were requested
		boolean shouldLoad = pathsToLoad == null;

		if (!shouldLoad) {
			for (int i = 0; i < pathsToLoad.size(); i++) {
				List<String> paths = pathsToLoad.valueAt(i);

				if (paths.size() > 0) {
					shouldLoad = true;
					break;
				}
			}
		}

		if (shouldLoad) {
			final LongSparseArray<HashMap<String, Boolean>> newSelections = new LongSparseArray<HashMap<String, Boolean>>();

			if (pathsToLoad != null) {
				final int BUCKET_COUNT = pathsToLoad.size();

				where = "";

				for (int i = 0; i < BUCKET_COUNT; i++) {
					final long BUCKET_ID = pathsToLoad.keyAt(i);
					final List<String> PATHS = pathsToLoad.get(BUCKET_ID);
					final int PATH_COUNT = PATHS.size();

					for (int j = 0; j < PATH_COUNT; j++) {
						// Quotes are doubled so that a name containing an apostrophe stays inside
						// the SQL string literal.
						String name = PATHS.get(j);

						where += "name = '"+name.replace("'", "''")+"'";

						// Adds a separator after every name except the last one of the last
						// bucket. For bucket 1 with a and b and bucket 2 with c, the clause
						// becomes name = 'a' OR name = 'b' OR name = 'c'.
						if ((j < PATH_COUNT - 1) || (i < BUCKET_COUNT - 1)) {
							where += " OR ";
						}

						// pre-update the newSelections since we have the exact names to obtain information about
						HashMap<String, Boolean> newSelection = newSelections.get(BUCKET_ID);

						if (newSelection == null) {
							newSelections.put(BUCKET_ID, newSelection = new HashMap<String, Boolean>());
						}

						// Seeding each requested name as false makes a name with no stored row
						// appear as unselected in the result.
						newSelection.put(name, false);
					}
				}
			}
			else if (selectedOnly) {
				where = "selected = 1";
			}

			// open up the database and find the images with matching criteria
			ImageSelectionManager.acquire(this);
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = null;

			try {
				// A null where clause, which comes from a reload with selectedOnly false, returns
				// every row.
				cursor = db.query("Image",
						new String [] { "_id", "name", "selected", "bucket_id" },
						where, null, null, null, null);

				final int COLUMN_NAME = cursor.getColumnIndexOrThrow("name");
				final int COLUMN_SELECTED = cursor.getColumnIndexOrThrow("selected");
				final int COLUMN_BUCKET_ID = cursor.getColumnIndexOrThrow("bucket_id");

				while (cursor.moveToNext()) {
					// Rows are filed under the bucket id stored in the table, replacing the seeded
					// false for the same bucket and name.
					final long BUCKET_ID = cursor.getInt(COLUMN_BUCKET_ID);
					String name = cursor.getString(COLUMN_NAME);
					HashMap<String, Boolean> selections = newSelections.get(BUCKET_ID);

					if (selections == null) {
						newSelections.put(BUCKET_ID, selections = new HashMap<String, Boolean>());
					}

					selections.put(name, cursor.getInt(COLUMN_SELECTED) != 0);
				}
			}
			catch (Exception e) {
				// ignore
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// force database to be closed for now
			helper.close();
			// Listeners are called only after the database is closed and released, so their work
			// does not hold it.
			ImageSelectionManager.release(this);

			final SelectionListener selectionListener = owner.selectionListener;

			if (selectionListener != null) {
				selectionListener.onSelectionChanged(newSelections);
			}

			final PathsListener pathsListener = owner.pathsListener;

			if (pathsListener != null) {
				// Flattens the names of all buckets into one list, in bucket id order and then
				// hash map iteration order.
				final ArrayList<String> paths = new ArrayList<String>();

				for (int i = 0; i < newSelections.size(); i++) {
					HashMap<String, Boolean> selections = newSelections.valueAt(i);

					if (selections != null) {
						for (String path : selections.keySet()) {
							paths.add(path);
						}
					}
				}

				pathsListener.onPathsReady(paths);
			}
		}
	}

	/**
	 * Selecting queries the media store for every image in the bucket, or every image when
	 * bucketId is 0, and upserts each as selected under its own bucket id. Clearing sets selected
	 * to 0 on the stored rows of that bucket, or on all rows, without querying the media store.
	 * Any exception rolls the whole change back.
	 */
	private void applyBucketSelection(SQLiteOpenHelper helper, boolean select, long bucketId) {
		ImageSelectionManager.acquire(this);
		SQLiteDatabase db = helper.getWritableDatabase();

		db.beginTransaction();
		Cursor c = null;

		try {
			if (select) {
				Context appContext = owner.appContext;
				ContentResolver resolver = appContext.getContentResolver();
				c = resolver.query(Images.Media.EXTERNAL_CONTENT_URI,
						new String [] { Images.Media._ID, Images.Media.DATA, Images.Media.BUCKET_ID },
						bucketId != 0 ? "bucket_id = "+bucketId : null, null, "bucket_id, _id");

				final int COLUMN_DATA = c.getColumnIndexOrThrow(Images.Media.DATA);
				final int COLUMN_BUCKET_ID = c.getColumnIndexOrThrow(Images.Media.BUCKET_ID);

				while (c.moveToNext()) {
					String path = c.getString(COLUMN_DATA);
					long pathBucketId = c.getLong(COLUMN_BUCKET_ID);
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
					builder.append("\t\t").append((int)pathBucketId).append("\n");
					builder.append("\t)");

					db.execSQL(builder.toString());
				}
			}
			else {
				ContentValues selected = new ContentValues();

				selected.put("selected", select ? 1 : 0);
				db.update("Image", selected, bucketId != 0 ? "bucket_id = " + (int)bucketId : null, null);
			}

			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			// ignore
		}
		finally {
			if (c != null) {
				c.close();
			}
			db.endTransaction();
		}

		// update the last update time
		readLastUpdate(helper);

		boolean anyChanges;

		// If a second bucket request arrives while the first is being written, bucketRequested is
		// true here. The first pass then reports nothing and leaves selectionChanged set for the
		// second pass to report.
		synchronized (lock) {
			// a newer bucket request is pending, so keep the changed flag for it
			if (!bucketRequested) {
				anyChanges = selectionChanged;

				selectionChanged = false;
			}
			else {
				anyChanges = false;
			}
		}

		final SelectionListener listener = owner.selectionListener;

		if (anyChanges && listener != null) {
			listener.onLoadFinished();
		}
	}

	/**
	 * The stop takes effect at the end of the current pass: queued writes are still saved, but
	 * lookups are skipped.
	 */
	public void requestStop() {
		synchronized (lock) {
			stopRequested = true;
			lock.notifyAll();
		}
	}

	public void addName(String name, long bucket) {
		synchronized (lock) {
			ArrayList<String> names = pendingNames.get(bucket);
			if (names == null) {
				pendingNames.put(bucket, names = new ArrayList<String>());
			}

			names.add(name);
			lock.notifyAll();
		}
	}

	public void addSelection(String name, boolean selected, long bucket) {
		synchronized (lock) {
			HashMap<String, Boolean> selections = pendingSelections.get(bucket);
			if (selections == null) {
				pendingSelections.put(bucket, selections = new HashMap<String, Boolean>());
			}

			selections.put(name, selected);
			lock.notifyAll();
		}
	}

	/**
	 * Several calls made before run picks them up become one reload, and the selectedOnly value of
	 * the last call wins.
	 */
	public void requestReload(boolean selectedOnly) {
		synchronized (lock) {
			reloadRequested = true;
			this.selectedOnly = selectedOnly;
			lock.notifyAll();
		}
	}

	/**
	 * Only the latest bucket request survives until run takes it; queued names are kept.
	 */
	public void requestBucketSelection(boolean select, long bucketId) {
		synchronized (lock) {
			bucketRequested = true;
			this.bucketSelected = select;
			this.bucketId = bucketId;
			// Selections queued before this request are overruled by it.
			if (bucketId != 0) {
				pendingSelections.remove(bucketId);
			}
			else {
				pendingSelections.clear();
			}
			selectionChanged = true;
			lock.notifyAll();
		}
	}

	public boolean isInitializing() {
		synchronized (lock) {
			return initializing;
		}
	}

	public boolean hasSelectionChanged() {
		synchronized (lock) {
			return selectionChanged;
		}
	}

	@Override
	public void run() {
		final LongSparseArray<ArrayList<String>> names = new LongSparseArray<ArrayList<String>>();
		final LongSparseArray<HashMap<String, Boolean>> selections = new LongSparseArray<HashMap<String, Boolean>>();

		// Migration runs once, before the loop. The database is held for it and closed again
		// before any request is served.
		ImageSelectionManager.acquire(this);
		ImageDatabaseHelper helper = new ImageDatabaseHelper(this.owner, this.owner.appContext);

		// migrate all the preferences to the table if they exist
		ImageTableHelper.migratePreferenceImages(this.owner.appContext, helper.getWritableDatabase());

		helper.close();
		ImageSelectionManager.release(this);

		synchronized (lock) {
			initializing = false;
		}

		// onLoadStarted is reported once, after migration and before any queued request is
		// handled.
		SelectionListener listener = owner.selectionListener;

		if (listener != null) {
			listener.onLoadStarted();
		}

		while (true) {
			boolean stop;
			boolean reload;
			boolean selectedOnly;
			boolean bucket;
			boolean bucketSelected;
			long bucketId;

			// wait for a stop or reload or name / selection update
			synchronized (lock) {
				boolean foundData = false;
				for (int i = 0; i < pendingNames.size(); i++) {
					ArrayList<String> bucketNames = this.pendingNames.valueAt(i);
					if (bucketNames.size() > 0) {
						foundData = true;
						break;
					}
				}

				if (!foundData) {
					for (int i = 0; i < pendingSelections.size(); i++) {
						HashMap<String, Boolean> bucketSelections = this.pendingSelections.valueAt(i);
						if (bucketSelections.size() > 0) {
							foundData = true;
							break;
						}
					}
				}

				// There is a single wait and no loop. After any wake-up, including an interrupt,
				// the thread takes whatever is queued, possibly nothing. An empty pass does no
				// database work and comes back here.
				if (!foundData && !bucketRequested && !reloadRequested && !stopRequested) {
					try {
						lock.wait();
					}
					catch (InterruptedException e) {
						// ignore
					}
				}

				stop = stopRequested;
				reload = reloadRequested;
				selectedOnly = this.selectedOnly;
				bucket = bucketRequested;
				bucketSelected = this.bucketSelected;
				bucketId = this.bucketId;
				// The queue is copied into run's own maps so callers can keep queuing while the
				// database work below runs outside the lock.
				names.clear();

				for (int i = 0; i < pendingNames.size(); i++) {
					long pendingBucketId = pendingNames.keyAt(i);
					ArrayList<String> target = names.get(pendingBucketId);
					ArrayList<String> source = pendingNames.get(pendingBucketId);

					if (target == null) {
						names.put(pendingBucketId, target = new ArrayList<String>());
					}

					for (String name : source) {
						target.add(name);
					}
				}

				selections.clear();

				for (int i = 0; i < pendingSelections.size(); i++) {
					long pendingBucketId = pendingSelections.keyAt(i);
					HashMap<String, Boolean> target = selections.get(pendingBucketId);
					HashMap<String, Boolean> source = pendingSelections.get(pendingBucketId);

					if (target == null) {
						selections.put(pendingBucketId, target = new HashMap<String, Boolean>());
					}

					for (Map.Entry<String, Boolean> entry : source.entrySet()) {
						target.put(entry.getKey(), entry.getValue());
					}
				}

				// Resetting every request here means all requests made since the last pass are
				// handled together in one pass.
				stopRequested = false;
				reloadRequested = false;
				this.selectedOnly = false;
				bucketRequested = false;
				this.bucketSelected = false;
				this.bucketId = 0;
				pendingNames.clear();
				pendingSelections.clear();
			}

			// commit all pending selections to the database
			if (bucket) {
				// save through bucket selection
				applyBucketSelection(helper, bucketSelected, bucketId);
			}
			// Selections queued after the bucket request are written after it.
			saveSelections(helper, selections);

			// stop executing if a stop is requested (skip any pending lookups)
			if (stop) {
				break;
			}

			// look up the requested paths, or all / selected images on a reload
			loadSelections(helper, reload ? null : names, selectedOnly);
		}
	}
}
