/*
 * Gives screens a shared frame with a title bar, a content area and five tab buttons. Subclasses
 * call setContentView as usual, but their layout is inflated into the frame's content area, and
 * title changes are copied into the title bar. Each tab button marks its tab selected and opens
 * its screen with REORDER_TO_FRONT, so a running instance is brought forward. Subclasses also get
 * the session, shared preferences, telephony manager, a loading dialog under id 0, and helpers to
 * read contacts, filter numbers and save the country matching a caller number.
 */
package vn.com.renlera.idd1714.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import vn.com.renlera.idd1714.R;
import vn.com.renlera.idd1714.core.App;
import vn.com.renlera.idd1714.core.Session;
import vn.com.renlera.idd1714.service.ICCallService;

/**
 * Base of the screens shown under the title bar and above the tab bar.
 */
public class TabsWrapperActivity extends Activity {

	/**
	 * Parallel to TAB_ACTIVITIES: the button at index i opens the activity at index i, so both
	 * arrays must keep the same length and order.
	 */
	private static final int[] TAB_BUTTONS = { R.id.btnKeypad, R.id.btnSms, R.id.btnRecents,
			R.id.btnContacts, R.id.btnSettings };

	private static final Class<?>[] TAB_ACTIVITIES = { KeypadActivity.class,
			SmsReceiverActivity.class, RecentsMainActivity.class, ContactsMainActivity.class,
			SettingsMainListActivity.class };

	protected Session mSession;
	protected SharedPreferences mSharedata;
	protected TelephonyManager mTelMgr;
	protected ICCallService mService;
	protected Dialog mDialog;

	protected LinearLayout mLayoutBack;
	protected Button mBtnBack;
	protected TextView mTextBack;

	private View[] mTabButtons = new View[TAB_BUTTONS.length];
	private FrameLayout mFrameParent;
	private TextView mTextTitle;
	private ProgressDialog mProgressDialog;

	/**
	 * Finds the clicked button by identity; its index selects the tab and picks the activity to
	 * open.
	 */
	private View.OnClickListener mTabClickAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < mTabButtons.length; i++) {
				if (v == mTabButtons[i]) {
					setCurrentSelectedTab(i);
					Intent intent = new Intent(TabsWrapperActivity.this, TAB_ACTIVITIES[i]);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The superclass version is called directly because this class's own setContentView
		// inflates into mFrameParent, which does not exist until this layout is set.
		super.setContentView(R.layout.tabs_wrapper);

		mSession = ((App) getApplication()).getSession();
		// MODE_MULTI_PROCESS makes the preferences reload when another process of the app has
		// changed them.
		mSharedata = getSharedPreferences("IDD1714", MODE_MULTI_PROCESS);
		mTelMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		mFrameParent = (FrameLayout) findViewById(R.id.frameParent);
		mTextTitle = (TextView) findViewById(R.id.textTitle);
		mLayoutBack = (LinearLayout) findViewById(R.id.ll_back);
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mTextBack = (TextView) findViewById(R.id.tv_back);

		// Kept here, before screen layouts with their own ids (such as btnSms) are added.
		for (int i = 0; i < TAB_BUTTONS.length; i++) {
			mTabButtons[i] = findViewById(TAB_BUTTONS[i]);
			mTabButtons[i].setOnClickListener(mTabClickAction);
		}
	}

	/** Puts the screen's layout between the title bar and the tab bar. */
	@Override
	public void setContentView(int layoutResID) {
		// Inflating with mFrameParent as root attaches the layout as a child of the frame, so
		// subclasses must call this after super.onCreate.
		getLayoutInflater().inflate(layoutResID, mFrameParent);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		mTextTitle.setText(title);
	}

	/** Marks the tab at index as selected; -1 marks none. */
	protected void setCurrentSelectedTab(int index) {
		for (int i = 0; i < mTabButtons.length; i++)
			mTabButtons[i].setSelected(i == index);
	}

	protected void disableTabButton() {
		for (View tab : mTabButtons)
			tab.setEnabled(false);
	}

	protected void enableTabButton() {
		for (View tab : mTabButtons)
			tab.setEnabled(true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 is the shared loading dialog. dismissProgressDialog checks for null because it can
		// run before showDialog(0) has ever created the dialog.
		if (id == 0) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("Loading...");
			return mProgressDialog;
		}
		return super.onCreateDialog(id);
	}

	protected void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	protected void startActivity(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	/** The contacts' names by the digits of their phone numbers. */
	protected Map<String, String> getContactInfo() {
		Map<String, String> contacts = new HashMap<String, String>();
		Cursor c = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
		// Non-digits are stripped, so "+65 9123-4567" is keyed as "6591234567"; when two rows
		// share the same digits, the later row's name wins.
		while (c.moveToNext())
			contacts.put(c.getString(0).replaceAll("[^\\d]", ""), c.getString(1));
		c.close();
		return contacts;
	}

	/** Keeps the digits of the number and a leading "+". */
	protected String numberFilter(String number) {
		// For example, " +65 (9123) 4567" trims to text starting with "+", so it gives
		// "+6591234567"; without a leading "+" the same digits come back bare.
		String digits = number.replaceAll("[^\\d]", "");
		return number.trim().startsWith("+") ? "+" + digits : digits;
	}

	/** Saves as "SettingCountry" the country whose calling code begins the number. */
	protected void saveCountryCodeByCallerNumber(String number) {
		String country = null;
		int codeLength = 0;
		for (String entry : mSession.getCountryCode()) {
			// Takes the digits between the last "(+" and the closing bracket, so "Japan (+81)"
			// gives "81". The number must therefore start with bare digits, without "+", to match.
			String code = entry.substring(entry.lastIndexOf("(+") + 2, entry.length() - 1);
			// The longest matching code wins: for "1242..." a "1242" entry beats a "1" entry, and
			// among codes of equal length the first one listed is kept.
			if (number.startsWith(code) && code.length() > codeLength) {
				country = entry;
				codeLength = code.length();
			}
		}
		// When no code matches, the saved setting is left unchanged.
		if (country != null) {
			SharedPreferences.Editor editor = mSharedata.edit();
			editor.putString("SettingCountry", country);
			editor.commit();
		}
	}
}
