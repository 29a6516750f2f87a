package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import sony.sdna.jniffmpeg.JniFfmpeg;

/**
 * Stand-in for Android's media provider (authority "media") as the app's platform had it: an
 * SQLite index of pictures and videos on external storage, whose rows carry the file path in
 * "_data". Robolectric installs its own FakeMediaProvider for "media", but that one refuses
 * "_data" ("Mutation of _data is not allowed"), which the app writes and reads.
 *
 * Serves content://media/VOLUME/images/media[/ID] and content://media/VOLUME/video/media[/ID]
 * (VOLUME "external" or "external_primary"): query, insert, update, delete and getType. call()
 * answers "scan_file", which MediaStore.scanFile and MediaScannerConnection.scanFile send with
 * the path as arg: the file is indexed (a video's duration read with JniFfmpeg, so through the
 * native stand-in) and its URI is returned under Intent.EXTRA_STREAM (null when it is missing or
 * of a type not indexed). The index is an in-memory database, so it lives as long as this object.
 *
 * Robolectric installs its FakeMediaProvider at the start of every test and forgets all providers
 * after it, so a test (in @Before) or the launcher registers this one over it with
 * Robolectric.setupContentProvider(MediaProvider.class, "media");
 */
public class MediaProvider extends ContentProvider {
	public static final String AUTHORITY = "media";
	public static final String SCAN_FILE = "scan_file";
	private static final String VOLUME = "external";

	private static final int IMAGES = 1;
	private static final int IMAGES_ID = 2;
	private static final int VIDEO = 3;
	private static final int VIDEO_ID = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (String volume : new String[] { "external", "external_primary" }) {
			MATCHER.addURI(AUTHORITY, volume + "/images/media", IMAGES);
			MATCHER.addURI(AUTHORITY, volume + "/images/media/#", IMAGES_ID);
			MATCHER.addURI(AUTHORITY, volume + "/video/media", VIDEO);
			MATCHER.addURI(AUTHORITY, volume + "/video/media/#", VIDEO_ID);
		}
	}

	private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
			+ " title TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT, datetaken INTEGER,"
			+ " description TEXT, date_added INTEGER, date_modified INTEGER";

	/** The database of the provider last created; a new one closes it, as nothing else would. */
	private static SQLiteOpenHelper sLast;
	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		synchronized (MediaProvider.class) {
			if (sLast != null) sLast.close();
			sLast = mHelper = new Helper();
		}
		return true;
	}

	private class Helper extends SQLiteOpenHelper {
		Helper() {
			super(getContext(), null, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE images (" + COLUMNS + ")");
			db.execSQL("CREATE TABLE video (" + COLUMNS + ", duration INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** The table a URI names; throws for URIs this provider does not serve. */
	private static String table(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == IMAGES || match == IMAGES_ID) return "images";
		if (match == VIDEO || match == VIDEO_ID) return "video";
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static boolean isItem(Uri uri) {
		int match = MATCHER.match(uri);
		return match == IMAGES_ID || match == VIDEO_ID;
	}

	/** The caller's selection, narrowed to the row an item URI names. */
	private static String where(Uri uri, String selection) {
		if (!isItem(uri)) return selection;
		return selection == null || selection.isEmpty() ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (!isItem(uri)) return selectionArgs;
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = uri.getLastPathSegment();
		if (n > 0) System.arraycopy(selectionArgs, 0, args, 1, n);
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (isItem(uri)) throw new IllegalArgumentException("Insert into an item URI " + uri);
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		long now = System.currentTimeMillis() / 1000;
		if (!v.containsKey("date_added")) v.put("date_added", now);
		if (!v.containsKey("date_modified")) v.put("date_modified", now);
		long id = mHelper.getWritableDatabase().insert(table(uri), null, v);
		if (id < 0) return null;
		Uri item = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(item, null);
		return item;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
				whereArgs(uri, selectionArgs));
		if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = mHelper.getWritableDatabase().delete(table(uri), where(uri, selection),
				whereArgs(uri, selectionArgs));
		if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		String kind = table(uri).equals("images") ? "image" : "video";
		return (isItem(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + kind;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!SCAN_FILE.equals(method)) return super.call(method, arg, extras);
		Bundle result = new Bundle();
		result.putParcelable(Intent.EXTRA_STREAM, arg == null ? null : scanFile(new File(arg)));
		return result;
	}

	/** Indexes one file: one row per path, added or refreshed; a missing file loses its row. */
	private synchronized Uri scanFile(File file) {
		String path = file.getAbsolutePath();
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
		String mime = ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg"
				: ext.equals("mp4") ? "video/mp4" : ext.equals("3gp") ? "video/3gpp" : null;
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String[] args = { path };
		if (!file.isFile() || mime == null) {
			db.delete("images", "_data = ?", args);
			db.delete("video", "_data = ?", args);
			return null;
		}
		String table = mime.startsWith("image/") ? "images" : "video";
		Uri collection = Uri.parse("content://" + AUTHORITY + "/" + VOLUME + "/" + table + "/media");

		ContentValues v = new ContentValues();
		v.put("title", dot > 0 ? name.substring(0, dot) : name);
		v.put("_display_name", name);
		v.put("_size", file.length());
		v.put("mime_type", mime);
		v.put("date_modified", file.lastModified() / 1000);
		v.put("datetaken", file.lastModified());
		if (table.equals("video")) v.put("duration", durationMs(path));

		long id = -1;
		Cursor c = db.query(table, new String[] { "_id" }, "_data = ?", args, null, null, "_id");
		try {
			if (c.moveToFirst()) id = c.getLong(0);
		} finally {
			c.close();
		}
		if (id >= 0) {
			db.update(table, v, "_id = ?", new String[] { String.valueOf(id) });
		} else {
			v.put("_data", path);
			v.put("date_added", System.currentTimeMillis() / 1000);
			id = db.insert(table, null, v);
			if (id < 0) return null;
		}
		Uri item = ContentUris.withAppendedId(collection, id);
		getContext().getContentResolver().notifyChange(item, null);
		return item;
	}

	/** A video's duration in milliseconds, 0 when it cannot be read. */
	private static long durationMs(String path) {
		JniFfmpeg ffmpeg = new JniFfmpeg();
		ffmpeg.init();
		try {
			return ffmpeg.getProperty(path) < 0 ? 0 : ffmpeg.getDuration() / 1000;
		} finally {
			ffmpeg.finish();
		}
	}
}
