/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It keeps an in-memory SQLite database with two tables shaped like the columns the app
 * reads: contacts (_id, display_name, has_phone_number) and phones (_id, contact_id, data1 =
 * number, data2 = type, display_name). Tests and the start register it with
 *   Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts")
 * and fill it through the ContentResolver:
 *   insert(ContactsContract.Contacts.CONTENT_URI, {display_name})            -> contacts/<id>
 *   insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, {contact_id, data1, data2})
 * A phone row takes its contact's display_name and sets the contact's has_phone_number to 1.
 * Queries on contacts, contacts/<id>, data/phones (or data) pass projection, selection and sort
 * order straight to SQLite; contacts/<id>/photo answers with an empty cursor (no photos).
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {

	public static final String AUTHORITY = "com.android.contacts";

	private static final int CONTACTS = 1;
	private static final int CONTACT = 2;
	private static final int CONTACT_PHOTO = 3;
	private static final int PHONES = 4;
	private static final int PHONE = 5;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT);
		MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(AUTHORITY, "data/phones/#", PHONE);
		// Plain data reads only phone rows here, while Android's contacts provider keeps other
		// data kinds in that table too.
		MATCHER.addURI(AUTHORITY, "data", PHONES);
		MATCHER.addURI(AUTHORITY, "data/#", PHONE);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// A null name keeps the database in memory; it lives as long as this provider.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " display_name TEXT, has_phone_number INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " contact_id INTEGER NOT NULL, data1 TEXT, data2 INTEGER, display_name TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case CONTACT:
			return db.query("contacts", projection, and("_id=" + ContentUris.parseId(uri), selection),
					selectionArgs, null, null, sortOrder);
		case CONTACT_PHOTO:
			return new MatrixCursor(projection != null ? projection
					: new String[] { ContactsContract.Contacts.Photo.PHOTO });
		case PHONES:
			return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONE:
			return db.query("phones", projection, and("_id=" + ContentUris.parseId(uri), selection),
					selectionArgs, null, null, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

	private static String and(String idClause, String selection) {
		return selection == null || selection.isEmpty() ? idClause : idClause + " AND (" + selection + ")";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		switch (MATCHER.match(uri)) {
		case CONTACTS: {
			ContentValues v = new ContentValues();
			v.put("display_name", values.getAsString("display_name"));
			v.put("has_phone_number", 0);
			long id = db.insertOrThrow("contacts", null, v);
			return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		}
		case PHONES: {
			Long contactId = values.getAsLong("contact_id");
			if (contactId == null) throw new IllegalArgumentException("contact_id is required");
			String name = null;
			try (Cursor c = db.query("contacts", new String[] { "display_name" }, "_id=" + contactId,
					null, null, null, null)) {
				if (!c.moveToFirst()) throw new IllegalArgumentException("No contact " + contactId);
				name = c.getString(0);
			}
			ContentValues v = new ContentValues();
			v.put("contact_id", contactId);
			v.put("data1", values.getAsString("data1"));
			v.put("data2", values.getAsInteger("data2"));
			v.put("display_name", name);
			long id = db.insertOrThrow("phones", null, v);
			ContentValues has = new ContentValues();
			has.put("has_phone_number", 1);
			db.update("contacts", has, "_id=" + contactId, null);
			return ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id);
		}
		default:
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
	}

	/**
	 * Update and delete always throw in this stub; Android's contacts provider supports both.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The contacts stand-in only supports insert and query");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The contacts stand-in only supports insert and query");
	}

	@Override
	public String getType(Uri uri) {
		// Every uri gives null in this stub, unlike Android's contacts provider, which returns a
		// MIME type for its uris.
		return null;
	}
}
