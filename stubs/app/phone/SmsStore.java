// Stand-in for the phone's SMS store (content provider, authority "sms"), which Robolectric lacks:
// an SQLite table of messages with the phone's folders and URIs. Registered by the start and the
// tests with Robolectric.setupContentProvider, not by the app's manifest.
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class SmsStore extends ContentProvider {

	/** Folder names by message type: 1 inbox, 2 sent, 3 draft, 4 outbox. */
	private static final List<String> FOLDERS = Arrays.asList("", "inbox", "sent", "draft", "outbox");

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = database(getContext(), "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " thread_id INTEGER, address TEXT, person INTEGER, date INTEGER, read INTEGER DEFAULT 0,"
				+ " type INTEGER, body TEXT, error_code INTEGER DEFAULT 0)");
		return true;
	}

	/** An in-memory database made with the given table. */
	static SQLiteDatabase database(Context context, final String table) {
		return new SQLiteOpenHelper(context, null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(table);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	/**
	 * The rows a URI names, as a where clause and its argument: a folder's type, a conversation's
	 * thread_id, or one message's _id; null for all messages.
	 */
	private static String[] scope(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty()) {
			return null;
		}
		if (segments.get(0).equals("conversations")) {
			return new String[] {"thread_id = ?", segments.get(1)};
		}
		int folder = FOLDERS.indexOf(segments.get(0));
		if (folder > 0) {
			return new String[] {"type = ?", String.valueOf(folder)};
		}
		return new String[] {"_id = ?", segments.get(0)};
	}

	private static String where(String[] scope, String selection) {
		if (scope == null) {
			return selection;
		}
		return DatabaseUtils.concatenateWhere(scope[0], selection);
	}

	private static String[] args(String[] scope, String[] selectionArgs) {
		if (scope == null || selectionArgs == null) {
			return scope == null ? selectionArgs : new String[] {scope[1]};
		}
		return DatabaseUtils.appendSelectionArgs(new String[] {scope[1]}, selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String[] scope = scope(uri);
		return db.query("sms", projection, where(scope, selection), args(scope, selectionArgs),
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues initial) {
		ContentValues values = new ContentValues(initial);
		int folder = FOLDERS.indexOf(uri.getLastPathSegment());
		if (!values.containsKey("type") && folder > 0) {
			values.put("type", folder);
		}
		if (!values.containsKey("date")) {
			values.put("date", System.currentTimeMillis());
		}
		if (!values.containsKey("thread_id")) {
			values.put("thread_id", threadOf(values.getAsString("address")));
		}
		long id = db.insert("sms", null, values);
		Uri row = Uri.parse("content://sms/" + id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	/** One thread per address: the thread that already holds the address, else a new one. */
	private long threadOf(String address) {
		Cursor cursor = address == null
				? db.rawQuery("SELECT thread_id FROM sms WHERE address IS NULL LIMIT 1", null)
				: db.rawQuery("SELECT thread_id FROM sms WHERE address = ? LIMIT 1", new String[] {address});
		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			cursor.close();
		}
		return DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms", null);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] scope = scope(uri);
		int count = db.update("sms", values, where(scope, selection), args(scope, selectionArgs));
		getContext().getContentResolver().notifyChange(Uri.parse("content://sms/"), null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] scope = scope(uri);
		int count = db.delete("sms", where(scope, selection), args(scope, selectionArgs));
		getContext().getContentResolver().notifyChange(Uri.parse("content://sms/"), null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
