/*
 * Changes the account password for the session user. The button handler checks both fields
 * locally, then starts ChangePasswordAsync. That task sends a GET request, parses the XML reply
 * into a ChangePassword result, and turns any failure into a connection-error result.
 * onPostExecute always shows the result message. Only on success does it update the session
 * password and the stored password, and clear the fields. Back and the back button both reopen the
 * settings list in tab 4.
 */
package vn.com.renlera.idd1714.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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
import vn.com.renlera.idd1714.sax.ChangePasswordHandler;
import vn.com.renlera.idd1714.sax.data.ChangePassword;

public class ChangePasswordActivity extends TabsWrapperActivity {
	private EditText mEditRegisteredNumber;
	private EditText mEditOldPassword;
	private EditText mEditNewPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTitle(R.string.change_password);

		this.setContentView(R.layout.change_password);

		mEditRegisteredNumber = (EditText) findViewById(R.id.editRegisteredNumber);
		mEditOldPassword = (EditText) findViewById(R.id.editOldPassword);
		mEditNewPassword = (EditText) findViewById(R.id.editNewPassword);

		// The field shows the session username with a "+" in front.
		mEditRegisteredNumber.setText("+" + mSession.getUsername());

		mLayoutBack.setVisibility(View.VISIBLE);
		mLayoutBack.setOnClickListener(mBtnBackClickAction);

		mBtnBack.setBackgroundResource(R.drawable.ic_back);
		mBtnBack.setOnClickListener(mBtnBackClickAction);
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.setCurrentSelectedTab(4);
	}

	/**
	 * Same action as mBtnBackClickAction: select tab 4, bring the settings list to the front and
	 * close this screen.
	 */
	@Override
	public void onBackPressed() {
		this.setCurrentSelectedTab(4);

		Intent intent = new Intent(ChangePasswordActivity.this,
				SettingsMainListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	/**
	 * The checks run in a fixed order: old password empty, old shorter than 6, new empty, new
	 * shorter than 6. The first failure shows a toast and focuses that field. Only the 6-character
	 * minimum is checked here.
	 */
	public void btnChangePassword_onClick(View view) {
		if (mEditOldPassword.getText().length() == 0) {
			Toast.makeText(getApplicationContext(),
					"Please enter your old password.", Toast.LENGTH_SHORT)
					.show();
			mEditOldPassword.requestFocus();
		} else if (mEditOldPassword.getText().length() < 6) {
			Toast.makeText(getApplicationContext(),
					"Password length must between 6 to 16.",
					Toast.LENGTH_SHORT).show();
			mEditOldPassword.requestFocus();
		} else if (mEditNewPassword.getText().length() == 0) {
			Toast.makeText(getApplicationContext(),
					"Please enter your new password.", Toast.LENGTH_SHORT)
					.show();
			mEditNewPassword.requestFocus();
		} else if (mEditNewPassword.getText().length() < 6) {
			Toast.makeText(getApplicationContext(),
					"Password length must between 6 to 16.",
					Toast.LENGTH_SHORT).show();
			mEditNewPassword.requestFocus();
		} else {
			// The old password goes in as params[0] and the new one as params[1].
			ChangePasswordAsync changePasswordAsync = new ChangePasswordAsync();
			changePasswordAsync.execute(mEditOldPassword.getText().toString(),
					mEditNewPassword.getText().toString());
		}
	}

	private View.OnClickListener mBtnBackClickAction = new View.OnClickListener() {
		public void onClick(View v) {
			ChangePasswordActivity.this.setCurrentSelectedTab(4);

			Intent intent = new Intent(ChangePasswordActivity.this,
					SettingsMainListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
		}
	};

	private class ChangePasswordAsync extends
			AsyncTask<String, Void, ChangePassword> {
		@Override
		protected void onPreExecute() {
			// Dialog id 0 stays up until dismissProgressDialog runs in onPostExecute.
			showDialog(0);
		}

		@Override
		protected ChangePassword doInBackground(String... params) {
			ChangePassword changePassword = new ChangePassword();

			try {
				List<String> listParameters = new ArrayList<String>(6);
				// The first entry already holds base URL, script and "u=", so joining with "&"
				// gives base+script+"u=6512&p=old&new=x&systemid=idd1714-1000&cardid=7" for
				// username 6512 and card 7. Only the two passwords are URL-encoded.
				listParameters.add(Constants.URL_BASE
						+ Constants.SCRIPT_CHANGE_PASSWORD + "u="
						+ mSession.getUsername());
				listParameters.add("p=" + URLEncoder.encode(params[0], "UTF-8"));
				listParameters.add("new=" + URLEncoder.encode(params[1], "UTF-8"));
				listParameters.add("systemid=idd1714-1000");
				listParameters.add("cardid=" + mSession.getCardId());

				String param = TextUtils.join("&", listParameters);
				URL url = new URL(param);

				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setContentHandler(new ChangePasswordHandler(changePassword));
				// The cast requires an https URL. The stream is closed by try-with-resources even
				// if parsing throws.
				try (InputStream in = ((HttpsURLConnection) url.openConnection())
						.getInputStream()) {
					// ChangePasswordHandler writes the reply's result code and message into
					// changePassword as the XML is read.
					xr.parse(new InputSource(in));
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();

				changePassword.setResultCode(ChangePassword.RESULT_CONNECTION_ERROR);
				changePassword.setResultMsg("Wrong number or password.");
			} catch (ParserConfigurationException e) {
				e.printStackTrace();

				changePassword.setResultCode(ChangePassword.RESULT_CONNECTION_ERROR);
				changePassword.setResultMsg("Invalid  server response.");
			} catch (SAXException e) {
				e.printStackTrace();

				changePassword.setResultCode(ChangePassword.RESULT_CONNECTION_ERROR);
				changePassword.setResultMsg("Invalid  server response.");
			} catch (IOException e) {
				e.printStackTrace();

				changePassword.setResultCode(ChangePassword.RESULT_CONNECTION_ERROR);
				changePassword.setResultMsg("Failed to connect to server. Try again later.");
			}

			return changePassword;
		}

		@Override
		protected void onPostExecute(ChangePassword changePassword) {
			dismissProgressDialog();
			int resultCode = changePassword.getResultCode();

			Toast.makeText(ChangePasswordActivity.this,
					changePassword.getResultMsg(), Toast.LENGTH_SHORT).show();

			if (resultCode == ChangePassword.RESULT_CODE_PASSWORD_CHANGE_SUCCEED) {
				mSession.setPassword(mEditNewPassword.getText().toString());

				SharedPreferences shareData = getSharedPreferences(
						"IDD1714", Context.MODE_MULTI_PROCESS);
				if (shareData.getBoolean("RememberMe", false)) {
					SharedPreferences.Editor editor = shareData.edit();
					editor.putString("Password",
							mSession.getPassword());

					editor.commit();
				}

				mEditOldPassword.setText("");
				mEditNewPassword.setText("");
			}
		}
	}
}
