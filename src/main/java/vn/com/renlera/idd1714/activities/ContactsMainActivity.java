/*
 * Lists device contacts that have a phone number, sorted by display name, with photos and
 * fast-scroll letter sections. Tapping a row opens ContactsViewActivity with that contact's id.
 * Each onResume starts DataLoadAsyn: the tab buttons are disabled, readContacts fills the shared
 * contacts map in the background, and then a new ContactsAdapter is built from that map on the UI
 * thread before the tabs are enabled again. The adapter must only be built after readContacts has
 * finished, because its arrays are sized from contacts.
 */
package vn.com.renlera.idd1714.activities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import vn.com.renlera.idd1714.R;

public class ContactsMainActivity extends TabsWrapperActivity {
	private ListView listContacts;
	private LinkedHashMap<String, String> contacts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTitle(R.string.tab_contacts);

		this.setContentView(R.layout.contacts_main);

		listContacts = (ListView) findViewById(R.id.listContacts);
		listContacts.setFastScrollEnabled(true);
		listContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v,
					int position, final long id) {
				// The id here is ContactsAdapter.getItemId, which is the contact _ID string parsed
				// to a long.
				Intent i = new Intent(ContactsMainActivity.this,
						ContactsViewActivity.class);
				// Using the contact ID, now we have an easy way to obtain
				// the contact's details later.
				i.putExtra(ContactsViewActivity.EXTRA_CONTACT_ID, id);
				startActivity(i);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.setCurrentSelectedTab(3);

		// A new task runs on every resume, so the list reloads each time this tab comes back.
		DataLoadAsyn dla = new DataLoadAsyn();
		dla.execute();
	}

	/**
	 * Reads all the contacts.
	 */
	private void readContacts() {
		ContentResolver contentResolver = this.getContentResolver();
		String[] projection = new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME };
		// The ASC sort by name gives the order that the LinkedHashMap keeps, and so the list
		// order.
		String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1'";
		Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection,
				selection, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		// Each call replaces the map, so contacts removed since the last load drop out.
		contacts = new LinkedHashMap<String, String>(cursor.getCount());
		int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
		int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		if (cursor.moveToFirst()) {
			do {
				// Contact ID
				String id = cursor.getString(idIndex);
				// Name
				String name = cursor.getString(nameIndex);
				contacts.put(id, name);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/** Custom list adapter. */
	private final class ContactsAdapter extends BaseAdapter implements
			SectionIndexer {
		/**
		 * Field initializers run before the constructor body and read contacts.size(), so contacts
		 * must already be loaded.
		 */
		private String[] contactIds = new String[contacts.size()];
		private Bitmap[] photos = new Bitmap[contacts.size()];
		private String[] sections;
		private HashMap<String, Integer> sectionIndexes;

		public ContactsAdapter() {
			// Fills contactIds in map order, which is name order.
			contacts.keySet().toArray(contactIds);
			sectionIndexes = new LinkedHashMap<String, Integer>(35);

			// Each section key is the first character of a name, mapped to its first position. For
			// Alex(0), Anna(1), Ben(2) this gives A→0 and B→2, and sections becomes ["A","B"].
			for (int i = 0; i < contactIds.length; i++) {
				String section = Character.toString(((contacts
						.get(contactIds[i]))).charAt(0));
				if (!sectionIndexes.containsKey(section)) {
					sectionIndexes.put(section, i);
				}

				// Contact URI
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
						Long.parseLong(contactIds[i]));
				// Contact photo input stream
				InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(
						getContentResolver(), uri);
				// Add contact photo to list
				photos[i] = BitmapFactory.decodeStream(is);
			}

			Set<String> sectionLetters = sectionIndexes.keySet();
			sections = new String[sectionLetters.size()];
			sectionLetters.toArray(sections);
		}

		@Override
		public int getCount() {
			return contactIds.length;
		}

		@Override
		public Object getItem(int position) {
			return contactIds[position];
		}

		@Override
		public long getItemId(int position) {
			return Long.parseLong(contactIds[position]);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView is reused, so both the name and the photo are set on every
			// call.
			View v = (convertView != null) ? convertView : LayoutInflater.from(
					ContactsMainActivity.this).inflate(
					R.layout.contacts_main_item, null);

			// Name
			TextView textName = (TextView) v.findViewById(R.id.textName);
			textName.setText(contacts.get(contactIds[position]));

			// Photo
			ImageView ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto);
			if (photos[position] != null) {
				ivPhoto.setImageBitmap(photos[position]);
			} else {
				ivPhoto.setImageResource(R.drawable.empty_contact);
			}

			return v;
		}

		@Override
		public int getPositionForSection(int section) {
			// A section index becomes its letter, and the letter becomes the first row stored for
			// it.
			String letter = sections[section];

			return sectionIndexes.get(letter);
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// ASYNC
	// ////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Async load data
	 */
	private class DataLoadAsyn extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			disableTabButton();
		}

		@Override
		protected Void doInBackground(Void... params) {
			readContacts();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			listContacts.setAdapter(new ContactsAdapter());

			enableTabButton();
		}
	}
}
