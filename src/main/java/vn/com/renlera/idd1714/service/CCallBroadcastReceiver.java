/*
 * Handles outgoing-call broadcasts by reading the dialed number and comparing it with the caller
 * number stored in the shared "IDD1714" preferences. When the stored caller number begins with 84,
 * a "+"-prefixed international number is saved to recent calls and rewritten to go through
 * Constants.IDD1714_NUMBER. Otherwise, if there is internet and both RememberMe and isLogin are
 * set, checkLocalCall uses the user's settings to decide whether to cancel the call and start
 * CallBackAsync. CallBackAsync sends the account details as an HTTPS query, parses the XML reply
 * with CallbackHandler, shows a toast and records the call when the reply reports success.
 * mContext and mSharedata are set at the start of each onReceive and read later by the helpers and
 * the task.
 */
package vn.com.renlera.idd1714.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import vn.com.renlera.idd1714.core.App;
import vn.com.renlera.idd1714.core.Constants;
import vn.com.renlera.idd1714.data.RecentCall;
import vn.com.renlera.idd1714.database.DbAdapter;
import vn.com.renlera.idd1714.sax.CallbackHandler;
import vn.com.renlera.idd1714.sax.data.Callback;
import vn.com.renlera.idd1714.utils.Utils;

public class CCallBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Kept so onPostExecute can still show its toast after onReceive has returned.
	 */
	private Context mContext;

	private static final String TAG = "CCallBroadcastReceiver";
	private SharedPreferences mSharedata;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		mContext = context;
		// MODE_MULTI_PROCESS reads the same file that InterceptCallService writes its interceptRun
		// flag to.
		mSharedata = context.getSharedPreferences("IDD1714", Context.MODE_MULTI_PROCESS);
		String destinationNumber = intent
				.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

		// The empty default makes the test below fail, so with no stored caller number the
		// callback path is taken.
		String callingNumber = mSharedata.getString("CallerNumber", "");

		Log.e(TAG, "destination number: "+ destinationNumber);
		Log.e(TAG, "calling number: "+ callingNumber);
		
		
		// For example, a caller number of "8491..." takes the prefix path, while "6591..." or an
		// empty value goes to the callback path.
		if (callingNumber.startsWith("84")) {
			// Numbers starting with 0, 84 or +84 are left alone: setResultData is never called, so
			// the call goes out as dialed.
			if (!destinationNumber.startsWith("0")
					&& !destinationNumber.startsWith("84")
					&& !destinationNumber.startsWith("+84")) {

				// Only "+" numbers are rewritten; a number such as "1234" passes through
				// unchanged.
				if (destinationNumber.startsWith("+")) {

					DbAdapter db = App.getDbAdapter();
					db.open();
					RecentCall record = new RecentCall();
					record.setCalCallTime(Calendar.getInstance());
					record.setRegisteredNumber(getUsername());
					record.setDestinationNumber(destinationNumber.replace("+", ""));
					db.insertRecentRecord(record);
					db.close();

					// For example, "+6591234567" becomes IDD1714_NUMBER followed by "6591234567",
					// and setResultData makes the system dial that instead.
					destinationNumber = Constants.IDD1714_NUMBER
							+ destinationNumber.replace("+", "");
					Log.e(TAG, "setResultData: "+ destinationNumber);
					setResultData(destinationNumber);
				}
			}
		}
		else{
			if(Utils.haveInternet(context)){
				if (mSharedata.getBoolean("RememberMe", false)
						&& mSharedata.getBoolean("isLogin", false)) {
					checkLocalCall(destinationNumber); 
				}
			}
			
			
		}

	}

	/**
	 * Joins the country code, with any '+' removed, to the registered number. For example, the
	 * default "65" and "91234567" give "6591234567". The result is sent as the u= parameter and
	 * saved as the registered number in recent-call records.
	 */
	private String getUsername() {
		return mSharedata.getString("CountryCode", "65").replace("+", "")
				+ mSharedata.getString("RegisterNumber", "");
	}

	private void checkLocalCall(String destinationNumber) {

		String code = mSharedata.getString("SettingCountry",
				"Singapore (+65)");

		// Keeps only the digits of the country setting, so "Singapore (+65)" becomes "65".
		code = code.replaceAll("[^\\d]", "");

		// check whether the number is local or international
		if (destinationNumber.startsWith("+")) {
			
			// For example, "+6591234567" with code "65" counts as local and is intercepted only
			// when SettingInterceptLocalCall is true, which it is not by default.
			if (destinationNumber.replace("+", "").startsWith(code)) {
				
				if (mSharedata.getBoolean("SettingInterceptLocalCall", false)) {
					
					// local call
					CallBackAsync cta = new CallBackAsync();
					cta.execute(destinationNumber.replace("+", ""));
				}
			}
			else{
				// intercepting international calls defaults to true
				if (mSharedata.getBoolean("SettingInterceptInternationalCall", true)) {
					
					// international call
					CallBackAsync cta = new CallBackAsync();
					cta.execute(destinationNumber.replace("+", ""));
				}
			}
			
		}
		else{
			
			// A number without '+' is treated as local. Its leading zeros are removed and the
			// country code is added, so "091234567" becomes "6591234567".
			if (mSharedata.getBoolean("SettingInterceptLocalCall", false)) {
				
				while(destinationNumber.startsWith("0")){
					// replaceFirst removes the first '0', which the loop test has already shown to
					// be the leading one.
					destinationNumber = destinationNumber.replaceFirst("0", "");
				}

				// local call callback
				CallBackAsync cta = new CallBackAsync();
				cta.execute(code + destinationNumber);
			}
			// When local interception is off, no task starts and the call proceeds as dialed.
			return;
		}

	}

	/**
	 * Takes a single digits-only number with no '+'. mNumber is what gets saved to recent calls,
	 * while mLegANumber and mLegBNumber are sent as c= and d=.
	 */
	private class CallBackAsync extends AsyncTask<String, Void, Callback> {

		private String mLegBNumber;
		private String mLegANumber;
		private String mNumber;

		@Override
		protected void onPreExecute() {
			// AsyncTask.execute runs onPreExecute on the calling thread, while onReceive is still
			// running, so the null result data cancels the outgoing call before the broadcast
			// finishes.
			super.onPreExecute();
			
			// prevent phone default call
			setResultData(null);
		}

		@Override
		protected Callback doInBackground(String... number) {

			Callback callback = new Callback();

			try {

				String username = getUsername();
				mNumber = number[0];
				
				// Falls back to the username when no caller number is stored.
				mLegANumber = mSharedata.getString("CallerNumber", username);

				// SettingCLIDisplay defaults to true and then adds "00", so "6591234567" is sent
				// as "006591234567".
				if (mSharedata.getBoolean("SettingCLIDisplay", true)) {
					mLegBNumber = "00" + number[0];
				} else {
					mLegBNumber = number[0];
				}

				List<String> list = new ArrayList<String>(6);
				list.add(Constants.URL_BASE + Constants.SCRIPT_CALLBACK + "u="
						+ username);
				list.add("p="
						+ URLEncoder.encode(mSharedata.getString("Password", ""), "UTF-8"));
				list.add("c=" + mLegANumber);
				list.add("d=" + mLegBNumber);
				list.add("systemid=idd1714-1000");
				list.add("cardid="
						+ mSharedata.getString("CardId", ""));

				// The first element already holds the base URL, the script and u=, so the join
				// gives base+script+"u=..&p=..&c=..&d=..&systemid=..&cardid=..". Only the password
				// is URL-encoded.
				String params = TextUtils.join("&", list);

				URL url = new URL(params);

				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				CallbackHandler handler = new CallbackHandler(callback);
				xr.setContentHandler(handler);

				HttpsURLConnection connection = (HttpsURLConnection) url
						.openConnection();

				try (InputStream in = connection.getInputStream()) {
					xr.parse(new InputSource(in));
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				callback.setResultCode(Callback.RESULT_CONNECTION_ERROR);
				callback.setResultMsg("Failed to connect to server. Try again later.");
			}
			catch (ParserConfigurationException e) {
				e.printStackTrace();
				callback.setResultCode(Callback.RESULT_CONNECTION_ERROR);
				callback.setResultMsg("Invalid  server response.");
			}
			catch (SAXException e) {
				e.printStackTrace();
				callback.setResultCode(Callback.RESULT_CONNECTION_ERROR);
				callback.setResultMsg("Invalid  server response.");
			}

			return callback;
		}

		@Override
		protected void onPostExecute(Callback result) {
			// Runs on the main thread and shows a toast for every result, errors included.
			int resultCode = result.getResultCode();

			// Display long Toast for result.
			Toast.makeText(mContext, result.getResultMsg(), Toast.LENGTH_LONG)
					.show();

			// Only a successful request is recorded, and it stores mNumber without the "00"
			// prefix.
			if (resultCode == Callback.RESULT_CODE_CALL_REQUEST_SUCCESSFUL) {

				// record the call in the recent calls

				DbAdapter db = App.getDbAdapter();

				db.open();
				RecentCall record = new RecentCall();
				record.setCalCallTime(Calendar.getInstance());
				record.setRegisteredNumber(getUsername());
				record.setDestinationNumber(mNumber);
				boolean isInsert = db.insertRecentRecord(record);
				Log.v(TAG, "insert result : " + isInsert);
				db.close();

			}
		}
	}
}
