/*
 * Shows one contact from EXTRA_CONTACT_ID: its name, its photo, and one row per phone number with
 * call and SMS buttons. A missing id closes the screen and opens the contacts list. Call adds the
 * stored country text to numbers that lack "+", selects tab 0 and opens the keypad with that
 * number. SMS opens SmsSendingActivity with the name, number and contact id. Back and the back
 * button both return to the list.
 */
package vn.com.renlera.idd1714.activities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

import vn.com.renlera.idd1714.R;

/**
 * View a contact.
 */
public class ContactsViewActivity extends TabsWrapperActivity {
	public static final String EXTRA_CONTACT_ID = "contact_id";
	private long mContactId;
	private ImageView ivPhoto;
	private TextView textName;
	private LinearLayout llPhoneDetails;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTitle(R.string.tab_contacts);

		this.setContentView(R.layout.contacts_view);

		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		textName = (TextView) findViewById(R.id.textName);
		llPhoneDetails = (LinearLayout) findViewById(R.id.llPhoneDetails);

		// Get intent parameters
		mContactId = getIntent().getLongExtra(EXTRA_CONTACT_ID, -1);
		// -1 is the getLongExtra default, so a missing extra leads here.
		if (mContactId == -1) {
			finish();
			startActivity(ContactsMainActivity.class);
		} else {
			this.showContact(mContactId);

			mLayoutBack.setVisibility(View.VISIBLE);
			mLayoutBack.setOnClickListener(mBtnBackClickAction);

			mBtnBack.setBackgroundResource(R.drawable.ic_back);
			mBtnBack.setOnClickListener(mBtnBackClickAction);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.setCurrentSelectedTab(3);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(ContactsViewActivity.this,
				ContactsMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	/**
	 * Show a contact using the contact ID.
	 * 
	 * @param id
	 *            Contact ID
	 */
	private void showContact(long id) {
		ContentResolver contentResolver = this.getContentResolver();

		// Name
		Cursor nameCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME },
				ContactsContract.Contacts._ID + "=" + id, null, null);
		String name = "";
		// If no row is found, name stays "" and textName keeps its layout text.
		if (nameCursor.moveToFirst()) {
			name = nameCursor.getString(0);
			textName.setText(name);
		}
		nameCursor.close();
		// A final copy that the SMS listener can capture.
		final String contactName = name;

		// Contact URI
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);

		// Contact photo input stream
		InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver,
				uri);
		// A null stream means the contact has no photo, so the placeholder is shown.
		if (is == null) {
			ivPhoto.setImageResource(R.drawable.empty_contact);
		} else {
			ivPhoto.setImageBitmap(BitmapFactory.decodeStream(is));
		}

		// Show contact's phone number
		Cursor c = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
		// Each Phone data row for this contact adds one inflated row to llPhoneDetails.
		if (c.moveToFirst()) {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			int row = 0;

			do {
				// Get child views
				LinearLayout llPhoneDetail = (LinearLayout) layoutInflater
						.inflate(R.layout.contacts_view_item, null);
				final TextView textPhoneType = (TextView) llPhoneDetail
						.findViewById(R.id.textPhoneType);
				TextView textPhoneNumber = (TextView) llPhoneDetail
						.findViewById(R.id.textPhoneNumber);
				ImageButton btnCall = (ImageButton) llPhoneDetail
						.findViewById(R.id.btnCall);
				ImageButton btnSms = (ImageButton) llPhoneDetail
						.findViewById(R.id.btnSms);

				// Phone number
				String tempStr = "";
				// If reading or filtering the number throws, the row keeps "" as its number.
				try {
					tempStr = numberFilter(c.getString(c
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String number = tempStr;

				// Phone type
				int type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

				// Set to UI
				textPhoneType.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
				textPhoneNumber.setText(number);

				btnCall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String phoneNumber = number;

						/* Add country code */
						if (!phoneNumber.startsWith("+")) { // Exclude prefix
							SharedPreferences sharedata = getSharedPreferences(
									"IDD1714",
									Context.MODE_MULTI_PROCESS);
							if (sharedata.getBoolean(
									"SettingShowCountry", true)) {
								phoneNumber = sharedata.getString(
										"SettingCountry",
										"Singapore (+65)")
										+ phoneNumber;
							}
						}

						ContactsViewActivity.this
								.setCurrentSelectedTab(0);
						Intent i = new Intent(ContactsViewActivity.this,
								KeypadActivity.class);

						i.putExtra(KeypadActivity.EXTRA_PHONE_NUMBER,
								phoneNumber);
						// setFlags replaces any flags already set, leaving only REORDER_TO_FRONT.
						i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(i);

						finish();
					}
				});

				btnSms.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(ContactsViewActivity.this,
								SmsSendingActivity.class);

						i.putExtra("name", contactName);
						i.putExtra("number",
								number);
						// The contact id goes with the SMS extras.
						i.putExtra(EXTRA_CONTACT_ID, mContactId);
						i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(i);

						finish();
					}
				});

				// row++ alternates the colours: rows 0 and 2 get alt_bg_1, rows 1 and 3 get
				// alt_bg_2.
				llPhoneDetail.setBackgroundResource(
						row++ % 2 == 0 ? R.color.alt_bg_1
								: R.color.alt_bg_2);
				llPhoneDetails.addView(llPhoneDetail);
			} while (c.moveToNext());
		}
		c.close();
	}

	private View.OnClickListener mBtnBackClickAction = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(ContactsViewActivity.this,
					ContactsMainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
		}
	};
}
