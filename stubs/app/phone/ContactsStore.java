// Stand-in for the phone's contacts (content provider, authority "com.android.contacts"), which
// Robolectric lacks: an SQLite table of contacts, one number each, answering the phone URIs
// (ContactsContract Phone, PhoneLookup filter, Contacts). Photos are not kept. Registered by the
// start and the tests with Robolectric.setupContentProvider, not by the app's manifest.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

public class ContactsStore extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SmsStore.database(getContext(),
				"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, data1 TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (uri.getPathSegments().get(0).equals(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.getPathSegments().get(0))) {
			return lookup(uri.getLastPathSegment(), projection);
		}
		return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** The contacts whose number is the same phone number as the one looked up. */
	private Cursor lookup(String number, String[] projection) {
		Cursor all = db.query("contacts", null, null, null, null, null, "_id");
		String[] columns = projection != null ? projection : all.getColumnNames();
		MatrixCursor found = new MatrixCursor(columns);
		while (all.moveToNext()) {
			if (PhoneNumberUtils.compare(number, all.getString(all.getColumnIndex("data1")))) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					row[i] = all.getString(all.getColumnIndex(columns[i]));
				}
				found.addRow(row);
			}
		}
		all.close();
		return found;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("contacts", null, values);
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
