/*
 * Stand-in for the system media store (authority "media") on a host without one: it serves the
 * image files of a folder, each sub-folder a bucket, as MediaStore.Images.Media rows, and opens
 * an image's file for MediaStore.Images.Thumbnails.getThumbnail. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media") after setFolder(dir).
 */
package valrarix.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MediaStoreProvider extends ContentProvider {
  private static File folder;
  private SQLiteDatabase db;
  private File scanned;

  /** Names the folder whose images the media store lists; the next query scans it. */
  public static void setFolder(File dir) {
    folder = dir;
  }

  @Override
  public boolean onCreate() {
    // Scans at once, on the thread that creates the provider, as the system scanner is ready first.
    try {
      db();
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  /** The media scan: one row per image file, its bucket the folder that holds it. */
  private synchronized SQLiteDatabase db() throws IOException {
    File dir = folder;
    if (db == null || !java.util.Objects.equals(dir, scanned)) {
      if (db != null) db.close();
      db = SQLiteDatabase.create(null);
      db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER,"
          + " bucket_display_name TEXT, mime_type TEXT)");
      scanned = dir;
      if (dir == null || !dir.isDirectory()) return db;
      List<File> files;
      try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
        files = walk.map(java.nio.file.Path::toFile).filter(f -> f.isFile() && mimeType(f) != null)
            .sorted().collect(Collectors.toList());
      }
      for (File f : files) {
        File parent = f.getAbsoluteFile().getParentFile();
        ContentValues v = new ContentValues();
        v.put(Media.DATA, f.getAbsolutePath());
        // Like the system scanner: the bucket id is the hash of the folder's lower-case path.
        v.put(Media.BUCKET_ID, parent.getPath().toLowerCase(Locale.ROOT).hashCode());
        v.put(Media.BUCKET_DISPLAY_NAME, parent.getName());
        v.put(Media.MIME_TYPE, mimeType(f));
        db.insert("images", null, v);
      }
    }
    return db;
  }

  private static String mimeType(File f) {
    String n = f.getName().toLowerCase(Locale.ROOT);
    if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
    if (n.endsWith(".png")) return "image/png";
    if (n.endsWith(".gif")) return "image/gif";
    if (n.endsWith(".webp")) return "image/webp";
    if (n.endsWith(".bmp")) return "image/bmp";
    return null;
  }

  private static boolean isItem(Uri uri) {
    return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // The system provider wraps the caller's selection in parentheses; callers rely on it to
    // append clauses such as "1) GROUP BY 2, (3".
    String where = selection == null || selection.isEmpty() ? null : "(" + selection + ")";
    if (isItem(uri)) {
      where = (where == null ? "" : where + " AND ") + "_id = " + ContentUris.parseId(uri);
    }
    try {
      // Any URI under the authority, video or thumbnails included, reads the one images table
      // here; the system media store keeps separate tables.
      return db().query("images", projection, where, selectionArgs, null, null, sortOrder);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String getType(Uri uri) {
    if (!isItem(uri)) return "vnd.android.cursor.dir/image";
    try (Cursor c = query(uri, new String[] {Media.MIME_TYPE}, null, null, null)) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  /** Opens an image's file; ContentResolver.loadThumbnail decodes it down to thumbnail size. */
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String path = null;
    if (isItem(uri)) {
      try (Cursor c = query(uri, new String[] {Media.DATA}, null, null, null)) {
        if (c.moveToFirst()) path = c.getString(0);
      }
    }
    if (path == null) throw new FileNotFoundException(uri.toString());
    // The mode is ignored: unlike the system media store, even "w" opens read-only.
    return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // The system media store accepts inserts; this stub throws on every write.
    throw new UnsupportedOperationException("read-only media store");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("read-only media store");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("read-only media store");
  }
}
