/*
 * Lets the user choose or type the number to use as caller number and delete call-forward numbers,
 * sending each change to a server. The list shows the session username at index 0, followed by the
 * session's call-forward numbers. Tapping a row selects it, and a long press offers deletion.
 * Setting or deleting runs an AsyncTask that builds a query URL, opens an HTTPS connection and
 * parses the XML reply with a SAX handler into a result object. On success the session, the list
 * array and the shared preferences are updated together, and after a caller-number change the
 * screen returns to the settings list.
 */
package vn.com.renlera.idd1714.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import vn.com.renlera.idd1714.R;
import vn.com.renlera.idd1714.core.Constants;
import vn.com.renlera.idd1714.sax.DeleteNumberHandler;
import vn.com.renlera.idd1714.sax.SetCallerNumberHandler;
import vn.com.renlera.idd1714.sax.data.CallerNumber;
import vn.com.renlera.idd1714.sax.data.DeleteNumber;

public class MyMobileNumberActivity extends TabsWrapperActivity {
	private static final String TAG = "MyMobileNumberActivity";
	/**
	 * Index 0 holds the session username and the following indexes hold the call-forward numbers
	 * in session order. Entries are stored without the leading plus, which the adapter and the
	 * edit field add for display.
	 */
	private String[] listData;
	private CallForwardNumberListAdapter mAdapter;
	/**
	 * Number currently selected in the list, which the adapter highlights. It can differ from the
	 * session's caller number until a change succeeds.
	 */
	private String mCallerNumber;
	private EditText mEditMyMobileNumber;
	private ListView mListCallForwardNumber;

	private AdapterView.OnItemLongClickListener mListItemLongClickAction = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// dialog 6 shows the prepared delete-confirmation dialog
			MyMobileNumberActivity.this.removeDialog(6);
			mDialog = createDeleteForwardCallNumberDialog(position);
			showDialog(6);
			return true;
		}
	};

	private AdapterView.OnItemClickListener mListItemClickAction = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Selecting a row only changes the local choice and the edit field. Nothing is sent
			// until the add button is pressed.
			mCallerNumber = listData[position];
			mEditMyMobileNumber.setText("+"+mCallerNumber);
			mEditMyMobileNumber.setSelection(mEditMyMobileNumber.length());
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Both back controls do the same as onBackPressed: they bring an existing settings list
	 * activity to the front instead of stacking a new one, then close this screen.
	 */
	private View.OnClickListener mBtnBackClickAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyMobileNumberActivity.this,
					SettingsMainListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.my_mobile_number);
		setContentView(R.layout.my_mobile_number);
		setCurrentSelectedTab(4);

		mEditMyMobileNumber = (EditText) findViewById(R.id.editMyMobileNumber);
		mListCallForwardNumber = (ListView) findViewById(R.id.listCallForwardNumber);

		mCallerNumber = mSession.getCallerNumber();
		// Example: a username U with forward numbers [A, B] gives listData [U, A, B].
		listData = new String[mSession.getCallForwardNumbers().length + 1];
		listData[0] = mSession.getUsername();
		System.arraycopy(mSession.getCallForwardNumbers(), 0, listData, 1,
				mSession.getCallForwardNumbers().length);

		mAdapter = new CallForwardNumberListAdapter();
		mListCallForwardNumber.setOnItemClickListener(mListItemClickAction);
		mListCallForwardNumber.setOnItemLongClickListener(mListItemLongClickAction);

		mLayoutBack.setVisibility(View.VISIBLE);
		mLayoutBack.setOnClickListener(mBtnBackClickAction);
		mBtnBack.setBackgroundResource(R.drawable.ic_back);
		mBtnBack.setOnClickListener(mBtnBackClickAction);

		// The device's own line number takes precedence. When none is reported (null or empty),
		// the stored caller number is shown; otherwise only a plus is shown so the user can type
		// after it.
		String line1Number = mTelMgr.getLine1Number();
		if (line1Number == null || "".equals(line1Number)) {
			if (mSession.getCallerNumber() != null
					&& !"".equals(mSession.getCallerNumber())) {
				mEditMyMobileNumber.setText("+"+mSession.getCallerNumber());
			} else {
				mEditMyMobileNumber.setText("+");
			}
		} else {
			mEditMyMobileNumber.setText(line1Number);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setCurrentSelectedTab(4);
		mEditMyMobileNumber.setSelection(mEditMyMobileNumber.length());
		// Resets the selection to the session's caller number on every resume, which discards a
		// row chosen before leaving. The adapter is attached here rather than in onCreate.
		mCallerNumber = mSession.getCallerNumber();
		mAdapter.notifyDataSetChanged();
		mListCallForwardNumber.setAdapter(mAdapter);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 6:
			// Returns the dialog the long-click handler prepared for the chosen row.
			dialog = mDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private Dialog createDeleteForwardCallNumberDialog(final int position) {
		return new AlertDialog.Builder(this)
				.setTitle("")
				.setMessage("You are about to delete " + listData[position])
				.setPositiveButton("Delete",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Row 0 is the registered username and the current caller number
								// is in use, so both are refused locally without contacting the
								// server.
								if (position == 0)
									Toast.makeText(
											MyMobileNumberActivity.this,
											"Sorry, registered number can't be deleted.",
											Toast.LENGTH_LONG).show();
								else if (listData[position].equals(mSession
										.getCallerNumber()))
									Toast.makeText(
											MyMobileNumberActivity.this,
											"Sorry, caller number can't be deleted.",
											Toast.LENGTH_LONG).show();
								else {
									DeleteNumberAsync deleteNumberAsync = new DeleteNumberAsync(
											position);
									deleteNumberAsync.execute();
								}
							}
						}).setNegativeButton(R.string.cancel, null).create();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, SettingsMainListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	public void btnAddNumber_onClick(View view) {
		// Sends the chosen row as the caller number with isNewNumber false, because the row is
		// already in the list. TextUtils.equals treats two nulls as equal, so with no selection
		// and no stored caller number nothing is sent.
		if (TextUtils.equals(mCallerNumber, mSession.getCallerNumber())) {
			Toast.makeText(this, "The number already is caller number.",
					Toast.LENGTH_SHORT).show();
		} else {
			SetCallerNumAsync setCallerNumAsync = new SetCallerNumAsync(false);
			setCallerNumAsync.execute(mCallerNumber);
		}
	}

	public void editMyMobileNumber_onClick(View view) {
		mEditMyMobileNumber.setSelection(mEditMyMobileNumber.length());
	}

	public void btnSetMyNumber_onClick(View view) {
		// Every plus sign is removed, so "+8490" and "8490" give the same number "8490". Other
		// characters are kept as typed.
		String number = mEditMyMobileNumber.getText().toString().replace("+", "");
		if (number.length() == 0) {
			Toast.makeText(this, "Please enter a mobile number",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// 0 means the number is neither the username nor a forward number, 1 means it is the
		// username, and 2 means it is a forward number. Only 0 makes the task add it to the list.
		int checkFlag = 0;
		String cfn[] = mSession.getCallForwardNumbers();
		if (mSession.getUsername().equals(number)){
			checkFlag = 1;
		}
		for (int i = 0; i < cfn.length; i++) {
			if (cfn[i].equals(number)) {
				checkFlag = 2;
				break;
			}
		}
		// This check runs after the scan, so re-entering the current caller number stops here
		// whatever checkFlag holds.
		if (number.equals(mSession.getCallerNumber())) {
			Toast.makeText(this, "The number already is caller number.",
					Toast.LENGTH_SHORT).show();
			return;
		}
		SetCallerNumAsync setCallerNumAsync = new SetCallerNumAsync(true);
		if(checkFlag == 0)
			setCallerNumAsync = new SetCallerNumAsync(true);
		else
			setCallerNumAsync = new SetCallerNumAsync(false);
		// The selection follows the typed number before the request runs and stays so even if the
		// request fails.
		mCallerNumber = number;
		setCallerNumAsync.execute(number);
	}

	/**
	 * Reads listData on every call, so after listData is replaced the list shows the change only
	 * after notifyDataSetChanged or a new adapter.
	 */
	private class CallForwardNumberListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listData.length;
		}

		@Override
		public Object getItem(int position) {
			return listData[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater
					.from(MyMobileNumberActivity.this);
			// convertView may be a recycled row, so both branches below set the radio state and
			// the background to clear values left from the previous row.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.call_forward_number_item, null);
			}
			TextView txtCallForwardNumber = (TextView) convertView
					.findViewById(R.id.txtCallForwardNumber);
			RadioButton radioCheck = (RadioButton) convertView
					.findViewById(R.id.radioCheck);

			txtCallForwardNumber.setText("+"+listData[position]);
			if (mCallerNumber != null
					&& listData[position].equals(mCallerNumber)) {
				radioCheck.setChecked(true);
				convertView
						.setBackgroundResource(R.color.settings_des_txt_shadow);
			} else {
				radioCheck.setChecked(false);
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			return convertView;
		}
	}
	
	/**
	 * Sends a caller-number change in the background and, on success, records it in the session
	 * and the preferences. isNewNumber tells onPostExecute whether the number must also be added
	 * to the call-forward list.
	 */
	private class SetCallerNumAsync extends AsyncTask<String, Void, CallerNumber> {
		private boolean isNewNumber;
		private String number;
		
		public SetCallerNumAsync(boolean isNewNumber){
			this.isNewNumber = isNewNumber;
		}
		
		@Override
		protected void onPreExecute() {
			// dialog 0 is the loading dialog
			showDialog(0);
		}

		@Override
		protected CallerNumber doInBackground(String... params) {
			CallerNumber callerNumber = new CallerNumber();
			// Kept so that onPostExecute can store the exact number sent when it is not new.
			number = params[0];
			try {
				List<String> listParameters = new ArrayList<String>(6);
				listParameters.add(Constants.URL_BASE
						+ Constants.SCRIPT_SET_CALLER_NUMBER + "u="
						+ mSession.getUsername());
				listParameters.add("p=" + URLEncoder.encode(mSession.getPassword(), "UTF-8"));
				listParameters.add("n=" + URLEncoder.encode(params[0], "UTF-8"));
				listParameters.add("systemid=idd1714-1000");
				listParameters.add("cardid=" + mSession.getCardId());
				// The first element already carries base, script and u=, so joining with & gives
				// one address ending in u=...&p=...&n=...&systemid=...&cardid=..., with the
				// password and the number URL-encoded.
				String param = TextUtils.join("&", listParameters);
				URL url = new URL(param);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// The handler fills callerNumber with the result code and message from the XML
				// reply. Try-with-resources closes the stream even when parsing throws.
				xr.setContentHandler(new SetCallerNumberHandler(callerNumber));
				try (InputStream in = ((HttpsURLConnection) url.openConnection()).getInputStream()) {
					xr.parse(new InputSource(in));
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				callerNumber.setResultCode(CallerNumber.RESULT_CONNECTION_ERROR);
				callerNumber.setResultMsg("Wrong number or password.");
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				callerNumber.setResultCode(CallerNumber.RESULT_CONNECTION_ERROR);
				callerNumber.setResultMsg("Invalid  server response.");
			} catch (SAXException e) {
				e.printStackTrace();
				callerNumber.setResultCode(CallerNumber.RESULT_CONNECTION_ERROR);
				callerNumber.setResultMsg("Invalid  server response.");
			} catch (IOException e) {
				e.printStackTrace();
				callerNumber.setResultCode(CallerNumber.RESULT_CONNECTION_ERROR);
				callerNumber
						.setResultMsg("Failed to connect to server. Try again later.");
			}
			return callerNumber;
		}

		@Override
		protected void onPostExecute(CallerNumber callerNumber) {
			dismissProgressDialog();
			int resultCode = callerNumber.getResultCode();
			// The message is shown whatever the result, but only the change-succeeded code updates
			// any state.
			Toast.makeText(MyMobileNumberActivity.this,
					callerNumber.getResultMsg(), Toast.LENGTH_SHORT).show();
			if (resultCode == CallerNumber.RESULT_CODE_CALLER_NUMBER_CHANGE_SUCCEED) {
				// Read back from the edit field when the reply arrives, not taken from the number
				// that was sent.
				String addNumber = mEditMyMobileNumber.getText().toString().replace("+", "");
				if(isNewNumber == true){
					// Example: forward numbers [A, B] and new number N give [N, A, B] in the
					// session and [U, N, A, B] in listData.
					String tempArr[] = new String[mSession
							.getCallForwardNumbers().length + 1];
					tempArr[0] = addNumber;
	
					System.arraycopy(mSession.getCallForwardNumbers(), 0, tempArr,
							1, mSession.getCallForwardNumbers().length);
					mSession.setCallForwardNumbers(tempArr);
					mSession.setCallerNumber(addNumber);
	
					listData = new String[mSession.getCallForwardNumbers().length + 1];
					listData[0] = mSession.getUsername();
					System.arraycopy(mSession.getCallForwardNumbers(), 0, listData, 1,
							mSession.getCallForwardNumbers().length);
					mCallerNumber = mSession.getCallerNumber();
				}else{
					// An existing row or the username only becomes the caller number; the list is
					// left unchanged.
					mSession.setCallerNumber(number);
				}
				// Forward numbers are saved as one comma-joined string. commit writes
				// synchronously before the screen is left.
				SharedPreferences.Editor editor = mSharedata.edit();
				editor.putString("CallForwardNumbers",
						TextUtils.join(",", mSession.getCallForwardNumbers()));
				editor.putString("CallerNumber", mSession.getCallerNumber());
				editor.commit();
				saveCountryCodeByCallerNumber(addNumber);
				Intent intent = new Intent(MyMobileNumberActivity.this,
						SettingsMainListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Deletes listData[deleteIndex] on the server and, on success, removes it from both listData
	 * and the session's forward numbers. The dialog never starts it for index 0, so the username
	 * row is kept.
	 */
	private class DeleteNumberAsync extends AsyncTask<String, Void, DeleteNumber> {
		private int deleteIndex;
		
		public DeleteNumberAsync(int deleteIndex){
			this.deleteIndex = deleteIndex;
		}

		@Override
		protected void onPreExecute() {
			// dialog 0 is the loading dialog
			showDialog(0);
		}

		@Override
		protected DeleteNumber doInBackground(String... params) {
			DeleteNumber deleteNumber = new DeleteNumber();
			try {
				List<String> listParameters = new ArrayList<String>(6);
				listParameters.add(Constants.URL_BASE
						+ Constants.SCRIPT_DELETE_NUMBER + "u="
						+ mSession.getUsername());
				listParameters.add("p=" + URLEncoder.encode(mSession.getPassword(), "UTF-8"));
				listParameters.add("systemid=idd1714-1000");
				listParameters.add("cardid=" + mSession.getCardId());
				// The number is read from listData on the background thread, so it is the entry at
				// deleteIndex at that moment.
				listParameters.add("n=" + URLEncoder.encode(listData[deleteIndex], "UTF-8"));
				String param = TextUtils.join("&", listParameters);
				URL url = new URL(param);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setContentHandler(new DeleteNumberHandler(deleteNumber));
				try (InputStream in = ((HttpsURLConnection) url.openConnection()).getInputStream()) {
					xr.parse(new InputSource(in));
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				deleteNumber.setResultCode(DeleteNumber.RESULT_CONNECTION_ERROR);
				deleteNumber.setResultMsg("Wrong number or password.");
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				deleteNumber.setResultCode(DeleteNumber.RESULT_CONNECTION_ERROR);
				deleteNumber.setResultMsg("Invalid  server response.");
			} catch (SAXException e) {
				e.printStackTrace();
				deleteNumber.setResultCode(DeleteNumber.RESULT_CONNECTION_ERROR);
				deleteNumber.setResultMsg("Invalid  server response.");
			} catch (IOException e) {
				e.printStackTrace();
				deleteNumber.setResultCode(DeleteNumber.RESULT_CONNECTION_ERROR);
				deleteNumber
						.setResultMsg("Failed to connect to server. Try again later.");
			}
			return deleteNumber;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(DeleteNumber deleteNumber) {
			dismissProgressDialog();
			int resultCode = deleteNumber.getResultCode();
			Toast.makeText(MyMobileNumberActivity.this,
					deleteNumber.getResultMsg(), Toast.LENGTH_SHORT).show();
			if (resultCode == DeleteNumber.RESULT_CODE_DELETE_NUMBER_SUCCESSFUL) {
				Log.d(TAG, "delete number successful : " + listData[deleteIndex]);
				String[] tempArr;
				if(listData.length != 1)
					tempArr = new String[listData.length - 1];
				else
					tempArr = new String[1];
				// Copies every entry except deleteIndex, keeping their order. Example: [U, A, B]
				// with deleteIndex 1 gives [U, B].
				int tempIdx = 0;
				for (int i = 0; i < listData.length; i++) {
					if (i != deleteIndex) {
						tempArr[tempIdx] = listData[i];
						tempIdx++;
					}
				}
				listData = tempArr;
				// Drops index 0, the username, to rebuild the forward list, so [U, B] becomes [B].
				tempArr = new String[listData.length - 1];
				System.arraycopy(listData, 1, tempArr, 0, tempArr.length);
				mSession.setCallForwardNumbers(tempArr);
				
				// A new adapter is attached so the list redraws from the shortened array. The
				// caller number is saved unchanged because the current caller number cannot be
				// deleted.
				mAdapter = new CallForwardNumberListAdapter();
				mListCallForwardNumber.setAdapter(mAdapter);
				SharedPreferences.Editor editor = mSharedata.edit();
				editor.putString("CallForwardNumbers", TextUtils.join(",", mSession
						.getCallForwardNumbers()));
				editor.putString("CallerNumber", mSession.getCallerNumber());
				editor.commit();
				return;
			}
		}
	}
}
