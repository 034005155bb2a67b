/*
 * Stores recent calls, SMS receivers and SMS messages in three SQLite tables, mapping rows to and
 * from the plain data holders. open must be called before any query or change, since every method
 * uses the database it opens, and close releases it. Receivers are kept one per number, and
 * messages point to their receiver through receiver_id text. Deleting a receiver removes its
 * messages first. Each list read sizes an array from the cursor count, fills it row by row and
 * closes the cursor.
 */
package vn.com.renlera.idd1714.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

import vn.com.renlera.idd1714.data.RecentCall;
import vn.com.renlera.idd1714.data.SMSReceiver;
import vn.com.renlera.idd1714.data.SMSRecord;

/**
 * Recent calls, SMS receivers and their messages, kept in SQLite.
 */
public class DbAdapter {

	private static final String DATABASE_NAME = "idd1714.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_RECENT = "recent";
	private static final String TABLE_SMS_RECEIVER = "sms_receiver";
	private static final String TABLE_SMS_RECORD = "sms_record";

	/**
	 * readRecords reads columns by index 0 to 6, so this order must match the setters there.
	 */
	private static final String[] RECORD_COLUMNS = { "_id", "receiver_id", "content",
			"result_code", "result_msg", "sms_id", "send_time" };

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet; send_time and call_time hold
			// epoch milliseconds.
			db.execSQL("CREATE TABLE recent (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "registered_number TEXT, destination_number TEXT, call_time INTEGER)");
			db.execSQL("CREATE TABLE sms_receiver (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "contact_id TEXT, number TEXT)");
			db.execSQL("CREATE TABLE sms_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "receiver_id TEXT, content TEXT, result_code TEXT, result_msg TEXT, "
					+ "sms_id TEXT, send_time INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final DatabaseHelper mDbHelper;
	/**
	 * Null until open is called.
	 */
	private SQLiteDatabase mDb;

	public DbAdapter(Context context) {
		mDbHelper = new DatabaseHelper(context);
	}

	public DbAdapter open() {
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	public boolean isOpen() {
		return mDb != null && mDb.isOpen();
	}

	public boolean insertRecentRecord(RecentCall recent) {
		ContentValues values = new ContentValues();
		values.put("registered_number", recent.getRegisteredNumber());
		values.put("destination_number", recent.getDestinationNumber());
		// The call time must be set; insert returns -1 on failure, which becomes false here.
		values.put("call_time", recent.getCalCallTime().getTimeInMillis());
		return mDb.insert(TABLE_RECENT, null, values) != -1;
	}

	/** The user's recent calls, newest first. */
	public RecentCall[] getRecentRecords(String registeredNumber) {
		// Ties on call_time are broken by the higher _id, so the later-inserted call comes first.
		Cursor c = mDb.query(TABLE_RECENT, new String[] { "_id", "registered_number",
				"destination_number", "call_time" }, "registered_number = ?",
				new String[] { registeredNumber }, null, null, "call_time DESC, _id DESC");
		RecentCall[] recents = new RecentCall[c.getCount()];
		// The cursor starts before the first row, so moveToNext visits every row while i tracks
		// the array slot.
		for (int i = 0; c.moveToNext(); i++) {
			RecentCall recent = new RecentCall();
			recent.setId(c.getLong(0));
			recent.setRegisteredNumber(c.getString(1));
			recent.setDestinationNumber(c.getString(2));
			Calendar time = Calendar.getInstance();
			time.setTimeInMillis(c.getLong(3));
			recent.setCalCallTime(time);
			recents[i] = recent;
		}
		c.close();
		return recents;
	}

	public boolean deleteRecent(long id) {
		return mDb.delete(TABLE_RECENT, "_id = ?", new String[] { String.valueOf(id) }) > 0;
	}

	public boolean deleteAllRecents(String registeredNumber) {
		return mDb.delete(TABLE_RECENT, "registered_number = ?",
				new String[] { registeredNumber }) > 0;
	}

	/** Stores the receiver, or returns the id of the one already stored for its number. */
	public long insertSMSReceiver(SMSReceiver receiver) {
		// Matches the exact number text, so "+6591234567" and "6591234567" count as different
		// receivers. An existing row's contact_id is left unchanged.
		Cursor c = mDb.query(TABLE_SMS_RECEIVER, new String[] { "_id" }, "number = ?",
				new String[] { receiver.getNumber() }, null, null, null);
		try {
			if (c.moveToFirst())
				return c.getLong(0);
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("contact_id", receiver.getContactId());
		values.put("number", receiver.getNumber());
		// Returns the new row id, or -1 if the insert failed.
		return mDb.insert(TABLE_SMS_RECEIVER, null, values);
	}

	public SMSReceiver[] getSMSReceiverRecords() {
		Cursor c = mDb.query(TABLE_SMS_RECEIVER, new String[] { "_id", "contact_id", "number" },
				null, null, null, null, "_id");
		SMSReceiver[] receivers = new SMSReceiver[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			SMSReceiver receiver = new SMSReceiver();
			receiver.setId(c.getString(0));
			receiver.setContactId(c.getString(1));
			receiver.setNumber(c.getString(2));
			receivers[i] = receiver;
		}
		c.close();
		return receivers;
	}

	/** Drops the receiver with all its messages. */
	public boolean deleteSMSReceiver(String id) {
		// Messages go first so none are left pointing to a removed receiver. The result reflects
		// only the receiver row.
		mDb.delete(TABLE_SMS_RECORD, "receiver_id = ?", new String[] { id });
		return mDb.delete(TABLE_SMS_RECEIVER, "_id = ?", new String[] { id }) > 0;
	}

	public long insertSMSRecord(SMSRecord record) {
		ContentValues values = new ContentValues();
		values.put("receiver_id", record.getReceiverId());
		values.put("content", record.getContent());
		values.put("result_code", record.getResultCode());
		values.put("result_msg", record.getResultMsg());
		values.put("sms_id", record.getSmsId());
		// Parses the stored text; a null send time throws NumberFormatException.
		values.put("send_time", Long.valueOf(record.getSendTime()));
		return mDb.insert(TABLE_SMS_RECORD, null, values);
	}

	public boolean updateSMSRecord(SMSRecord record) {
		ContentValues values = new ContentValues();
		values.put("result_code", record.getResultCode());
		values.put("result_msg", record.getResultMsg());
		// Only the result code and message change, and the row is found by the record's _id text.
		return mDb.update(TABLE_SMS_RECORD, values, "_id = ?",
				new String[] { record.getId() }) > 0;
	}

	public boolean deleteSMSRecord(String id) {
		return mDb.delete(TABLE_SMS_RECORD, "_id = ?", new String[] { id }) > 0;
	}

	/** Every message when receiverId is null, else that conversation's in time order. */
	public SMSRecord[] getAllSMSRecords(String receiverId) {
		Cursor c;
		// With null, rows come in insertion order; for one receiver they come by send time, with
		// ties broken by _id.
		if (receiverId == null)
			c = mDb.query(TABLE_SMS_RECORD, RECORD_COLUMNS, null, null, null, null, "_id");
		else
			c = mDb.query(TABLE_SMS_RECORD, RECORD_COLUMNS, "receiver_id = ?",
					new String[] { receiverId }, null, null, "send_time, _id");
		return readRecords(c);
	}

	/** The newest message of the conversation, or null when it has none. */
	public SMSRecord getLastestSMS(String receiverId) {
		// Descending order with a limit of "1" returns only the newest row, with ties going to the
		// higher _id.
		SMSRecord[] records = readRecords(mDb.query(TABLE_SMS_RECORD, RECORD_COLUMNS,
				"receiver_id = ?", new String[] { receiverId }, null, null,
				"send_time DESC, _id DESC", "1"));
		return records.length == 0 ? null : records[0];
	}

	/**
	 * Closes the cursor it is given, so callers must not use it afterwards.
	 */
	private SMSRecord[] readRecords(Cursor c) {
		SMSRecord[] records = new SMSRecord[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			SMSRecord record = new SMSRecord();
			record.setId(c.getString(0));
			record.setReceiverId(c.getString(1));
			record.setContent(c.getString(2));
			record.setResultCode(c.getString(3));
			record.setResultMsg(c.getString(4));
			record.setSmsId(c.getString(5));
			record.setSendTime(c.getLong(6));
			records[i] = record;
		}
		c.close();
		return records;
	}
}
