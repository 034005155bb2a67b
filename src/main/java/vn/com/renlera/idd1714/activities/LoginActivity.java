/*
 * Runs the login screen: it fetches the list of selectable cards from the server, restores a
 * remembered login, and submits the user's credentials. onCreate first loads the bundled country
 * list into the shared Session. Then, if the launch intent lacks a true "IDD1714" extra and the
 * "RememberMe" and "isLogin" preferences are both true, it rebuilds the Session from
 * SharedPreferences and goes straight to KeypadActivity. Otherwise GetCardListAsyncTask fills the
 * card spinner, and the login button runs LoginAsyncTask. A successful login copies the server's
 * values into Session, saves them if "Remember me" is checked, then starts CCallService and
 * KeypadActivity.
 */
package vn.com.renlera.idd1714.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import vn.com.renlera.idd1714.R;
import vn.com.renlera.idd1714.core.App;
import vn.com.renlera.idd1714.core.Constants;
import vn.com.renlera.idd1714.core.Session;
import vn.com.renlera.idd1714.sax.GetCardListHandler;
import vn.com.renlera.idd1714.sax.LoginHandler;
import vn.com.renlera.idd1714.sax.data.Card;
import vn.com.renlera.idd1714.sax.data.CardLanguage;
import vn.com.renlera.idd1714.sax.data.CardList;
import vn.com.renlera.idd1714.sax.data.Login;
import vn.com.renlera.idd1714.service.CCallService;
import vn.com.renlera.idd1714.utils.Utils;

/**
 * The public handlers that take a View (btnLogin_onClick, btnForgotPassword_onClick,
 * selectCountry_onClick, btnRegister_onClick) have the signature Android needs for onClick
 * attributes in a layout; nothing in this class registers them itself.
 */
public class LoginActivity extends Activity {

	private EditText mMobileNumberTxt;
	private EditText mPasswordTxt;
	private Spinner mSpinChooseCard;
	private TextView mTxtCountryCode;
	private EditText mEditSelectCountry;

	/**
	 * Created in onCreateDialog for id 5, and dismissed by the item listener built there.
	 */
	private CountrySelectDialog mCountrySelectDialog;

	private CheckBox mRememberMeCheckBox;
	private Button mBtnLogin;
	private Button mBtnForgotPassword;
	private Button mBtnRegister;

	/**
	 * Application-wide Session taken from App; the restore path, both async tasks and the country
	 * dialog all read and write it.
	 */
	private Session mSession;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		Constants.changeFollowMeSetting(2);
		mSpinChooseCard = (Spinner) findViewById(R.id.spinChooseCard);
		mRememberMeCheckBox = (CheckBox) findViewById(R.id.checkRememberMe);
		mMobileNumberTxt = (EditText) findViewById(R.id.editMobileNumber);
		mPasswordTxt = (EditText) findViewById(R.id.editPassword);
		mEditSelectCountry = (EditText) findViewById(R.id.editSelectCountry);
		mTxtCountryCode = (TextView) findViewById(R.id.txtCountryCode);
		mBtnLogin = ((Button) findViewById(R.id.btnLogin));
		mBtnForgotPassword = (Button) findViewById(R.id.btnForgotPassword);
		mBtnRegister = (Button) findViewById(R.id.btnRegister);

		App app = (App) getApplication();
		mSession = app.getSession();

		// Each entry has the form "Name (+code)", sorted by name; the country dialog indexes this
		// same list from Session.
		List<String> countryCode = readCountryCode();
		if (countryCode != null) {
			mSession.setCountryCode(countryCode);
		} else {
			/**
			 * Some thing is wrong with application.
			 */
			Utils.showDefaultAlertDialog(this, null, "Application error!!!",
					true);
		}

		/**
		 * Check Internet connection.
		 */
		if (!Utils.haveInternet(this)) {
			// With no connection neither task is started, so the card spinner keeps no server data
			// on this path.
			Utils.showDefaultAlertDialog(this, null,
					getString(R.string.internet_required), true);
		} else {

			Intent intent = getIntent();
			// An absent or false "IDD1714" extra is treated as a fresh launch that may auto-login;
			// a true extra means the Session already holds a card list and defaults from an
			// earlier login.
			if (intent == null
					|| !intent.getBooleanExtra("IDD1714", false)) {

				/**
				 * Try to load data from SharedPreferences.
				 */
				SharedPreferences sharedata = getSharedPreferences(
						"IDD1714", MODE_MULTI_PROCESS);
				boolean isRemember = sharedata.getBoolean("RememberMe", false);
				boolean isLogin = sharedata.getBoolean("isLogin", false);
				// Every key read below must match a key written in LoginAsyncTask.onPostExecute;
				// for example the card name is stored under "CardType".
				if (isRemember && isLogin) {
					mSession.setRegisterNumber(sharedata.getString(
							"RegisterNumber", ""));
					mSession.setPassword(sharedata.getString("Password", ""));
					mSession.setCardId(sharedata.getString("CardId", ""));
					mSession.setCardName(sharedata.getString("CardType", ""));
					mSession.setCardLanguage(sharedata.getString(
							"CardLanguage", ""));

					String tmp = sharedata.getString("CallForwardNumbers", "");
					// Numbers are stored comma-joined, so "111,222" becomes {"111","222"}; an
					// empty string skips the setter and leaves the Session's current value.
					if (!"".equals(tmp))
						mSession.setCallForwardNumbers(tmp.split(","));

					mSession.setPaymentURL(sharedata
							.getString("PaymentURL", ""));
					mSession.setDIDUrl(sharedata.getString("DIDURL", ""));
					mSession.setRatesURL(sharedata.getString("RatesURL", ""));
					mSession.setSupportURL(sharedata.getString("SupportURL",
							""));
					mSession.setAboutURL(sharedata.getString("AboutURL", ""));

					mSession.setDefaultCountryCode(sharedata.getString(
							"CountryCode", ""));
					mSession.setCallerNumber(sharedata.getString("CallerNumber",
							""));
					// Unlike the other strings, the balance falls back to "0.0" when absent.
					mSession.setBalance(sharedata.getString("Balance", "0.0"));
					mSession.setDdiNumber(sharedata.getString("DDINumber", ""));
					mSession.setDdiExpiryDate(sharedata.getString("DDIDate", ""));
					mSession.setExpiryDate(sharedata.getString("ExpiryDate", ""));

					/**
					 * Load CardList.
					 */
					int len = sharedata.getInt("CardList", 0);
					List<Card> cards = new ArrayList<Card>();
					for (int i = 0; i < len; i++) {
						tmp = sharedata.getString("CardList" + i, "");
						String[] arr = tmp.split(",");

						Card card = new Card();
						card.setId(arr[0]);
						card.setName(arr[1]);

						tmp = sharedata.getString("CardListLanguages" + i, "");
						// An empty languages string splits to one empty element, which yields a
						// single CardLanguage with an empty name, not an empty list.
						arr = tmp.split(",");
						List<CardLanguage> languages = new ArrayList<CardLanguage>();
						for (int j = 0; j < arr.length; j++) {
							CardLanguage language = new CardLanguage();
							language.setName(arr[j]);
							languages.add(language);
						}
						card.setLanguages(languages);

						cards.add(card);
					}
					mSession.setCardList(cards);
					/**
					 * Start service and open KeypadActivity.
					 */
					Intent service = new Intent(getApplicationContext(),
							CCallService.class);
					// Finishing and returning here means the card list task and the
					// default-country setup below never run on the auto-login path.
					startService(service);
					Intent keyIntent = new Intent(LoginActivity.this,
							KeypadActivity.class);
					startActivity(keyIntent);
					finish();
					return;
				}

				// Do AsyncTask to get card list.
				GetCardListAsyncTask getCardListTask = new GetCardListAsyncTask();
				getCardListTask.execute();

				mEditSelectCountry.setText("Singapore");
				mTxtCountryCode.setText("+65");

			} else {
				/**
				 * Started with the IDD1714 extra set.
				 */
				// Do AsyncTask to get card list.
				GetCardListAsyncTask getCardListTask = new GetCardListAsyncTask();
				getCardListTask.execute();

				// Fills the spinner from the cards already in Session right away; the task above
				// swaps in a fresh adapter when its response arrives.
				initUiContent();

				String defaultCountryCode = mSession.getDefaultCountryCode();

				if (defaultCountryCode != null
						&& !"".equals(defaultCountryCode)) {
					// The leading "+" is stripped so "+84" and "84" map to the same lookup key,
					// and it is added back once for display.
					defaultCountryCode = defaultCountryCode.replace("+", "");
					mEditSelectCountry.setText(mSession
							.getCountryByCode(defaultCountryCode));
					mTxtCountryCode.setText("+" + defaultCountryCode);
				} else {
					mEditSelectCountry.setText("Singapore");
					mTxtCountryCode.setText("+65");
				}
			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The soft keyboard is toggled only when the input method manager reports itself active.
		if (imm.isActive()) {
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Keeps the login, forgot-password and register buttons disabled from onPreExecute until a
	 * response with result code 20001 arrives; any other result shows an alert and leaves them
	 * disabled.
	 */
	private final class GetCardListAsyncTask extends
			AsyncTask<Void, Void, CardList> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mBtnLogin.setEnabled(false);
			mBtnForgotPassword.setEnabled(false);
			mBtnRegister.setEnabled(false);
		}

		@Override
		protected CardList doInBackground(Void... params) {

			CardList cardList = new CardList();
			try {
				URL url = new URL(new StringBuffer(Constants.URL_BASE)
						.append(Constants.SCRIPT_GET_CARD_LIST)
						.append("systemid=").append("idd1714-1000")
						.toString());

				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();

				XMLReader xr = sp.getXMLReader();

				xr.setContentHandler(new GetCardListHandler(cardList));
				
				HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
				// setFollowRedirects is a static, process-wide default on HttpURLConnection, not a
				// setting on this connection.
				HttpsURLConnection.setFollowRedirects(false);
				// Connect and read each time out after 30 seconds, so one attempt can take up to
				// about a minute.
				httpConn.setConnectTimeout(30000); 
				httpConn.setReadTimeout(30000); 
				httpConn.setRequestMethod("GET");
				httpConn.connect();
				// GetCardListHandler fills cardList during parse; try-with-resources closes the
				// stream even when parsing throws.
				try (InputStream in = httpConn.getInputStream()) {
					xr.parse(new InputSource(in));
				}

			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			} catch (SAXException e1) {
				e1.printStackTrace();
				cardList.setResultCode(-2);
				cardList.setResultMsg("Invalid server response.");
			} catch (IOException e1) {
				e1.printStackTrace();
				// On an I/O failure the base path is switched and the same request is rebuilt from
				// Constants.URL_BASE and tried once more; a second I/O failure gives result code
				// -2 with a server-unavailable message.
				Constants.setSecondPath();
				try {
					URL url = new URL(new StringBuffer(Constants.URL_BASE)
							.append(Constants.SCRIPT_GET_CARD_LIST)
							.append("systemid=").append("idd1714-1000")
							.toString());

					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();

					XMLReader xr = sp.getXMLReader();

					xr.setContentHandler(new GetCardListHandler(cardList));
					
					HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
					HttpsURLConnection.setFollowRedirects(false);
					httpConn.setConnectTimeout(30000); 
					httpConn.setReadTimeout(30000); 
					httpConn.setRequestMethod("GET");
					httpConn.connect();
					try (InputStream in = httpConn.getInputStream()) {
						xr.parse(new InputSource(in));
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
					cardList.setResultCode(-2);
					cardList.setResultMsg("Invalid server response.");
				} catch (IOException e) {
					e.printStackTrace();
					cardList.setResultCode(-2);
					cardList.setResultMsg("Application server is currently not available, please try again later");
				}
			}

			return cardList;
		}

		@Override
		protected void onPostExecute(CardList cardList) {

			// 20001 is the only result code treated as a successful card list.
			if (cardList.getResultCode() != 20001) {
				Utils.showDefaultAlertDialog(LoginActivity.this, null,
						cardList.getResultMsg(), true);
			} else {

				mSpinChooseCard = (Spinner) findViewById(R.id.spinChooseCard);

				List<Card> cards = cardList.getCards();
				// ArrayAdapter shows each Card through its toString.
				mSpinChooseCard
						.setAdapter(new ArrayAdapter<Card>(LoginActivity.this,
								R.layout.spinner_text_view, cards));
				mSession.setCardList(cards);
				mSession.setAboutURL(cardList.getAboutUrl());

				mBtnLogin.setEnabled(true);
				mBtnForgotPassword.setEnabled(true);
				mBtnRegister.setEnabled(true);

				TextView textLearnMore = (TextView) findViewById(R.id.textLearnMore);
				// Builds a clickable "HERE" link to the about URL; LinkMovementMethod is what
				// makes the anchor respond to taps.
				textLearnMore.setText(Html.fromHtml("Please click <a href='"
						+ cardList.getAboutUrl()
						+ "'>HERE</a> <br/> To learn more about IDD1714"));
				textLearnMore.setMovementMethod(LinkMovementMethod.getInstance());
				
				Utils.stripUnderlines(textLearnMore);
			}

		}

	}

	/**
	 * Takes three params: [0] the full number (country code digits followed by the mobile number),
	 * [1] the password, [2] the card id.
	 */
	private final class LoginAsyncTask extends AsyncTask<String, Void, Login> {

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(LoginActivity.this);
			progressDialog.setIndeterminate(true);
			// A non-cancelable dialog blocks the screen until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Login...");

			progressDialog.show();
		}

		@Override
		protected Login doInBackground(String... params) {

			Login login = new Login();

			try {
				TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

				List<String> listParameters = new ArrayList<String>(6);
				// The first list element carries the base URL, the script and "u=", so joining
				// with "&" gives for example
				// ...u=6591234567&p=...&deviceinfo=...&systemid=idd1714-1000&clientid=...&cardid=7;
				// only u and p are URL-encoded.
				listParameters.add(new StringBuilder(Constants.URL_BASE) //
						.append(Constants.SCRIPT_LOGIN) //
						.append("u=").append(URLEncoder.encode(params[0], "UTF-8")).toString());
				listParameters.add("p=" + URLEncoder.encode(params[1], "UTF-8"));
				listParameters.add("deviceinfo=" + Build.DEVICE);
				listParameters.add("systemid=idd1714-1000");
				listParameters
						.add("clientid=" + tm.getDeviceSoftwareVersion());
				listParameters.add("cardid=" + params[2]);
				String param = TextUtils.join("&", listParameters);
				URL url = new URL(param);

				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();

				XMLReader xr = sp.getXMLReader();

				xr.setContentHandler(new LoginHandler(login));

				HttpsURLConnection connection = (HttpsURLConnection) url
						.openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				try (InputStream in = connection.getInputStream()) {
					xr.parse(new InputSource(in));
				}

			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				login.setResultCode(Login.RESULT_CONNECTION_ERROR);
				login.setResultMsg("Wrong number or password.");
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
				login.setResultCode(Login.RESULT_CONNECTION_ERROR);
				login.setResultMsg("Invalid  server response.");
			} catch (SAXException e1) {
				e1.printStackTrace();
				login.setResultCode(Login.RESULT_CONNECTION_ERROR);
				login.setResultMsg("Invalid  server response.");
			} catch (IOException e1) {
				e1.printStackTrace();
				login.setResultCode(Login.RESULT_CONNECTION_ERROR);
				login.setResultMsg("Failed to connect to server. Try again later.");
			}

			return login;
		}

		@Override
		protected void onPostExecute(Login login) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// On failure only a toast is shown; the typed fields are kept so the user can retry.
			if (login.getResultCode() != Login.RESULT_CODE_LOGIN_SUCCEED) {
				Toast.makeText(getApplicationContext(), login.getResultMsg(),
						Toast.LENGTH_SHORT).show();
			} else {
				/**
				 * Store login info in session.
				 */
				mSession.setRegisterNumber(mMobileNumberTxt.getText()
						.toString());
				mSession.setPassword(mPasswordTxt.getText().toString());
				Card card = (Card) mSpinChooseCard.getSelectedItem();
				mSession.setCardId(card.getId());
				mSession.setCardName(card.getName());
				/**
				 * add payment to session info.
				 */
				mSession.setPaymentURL(login.getPaymentUrl());
				mSession.setAboutURL(login.getAboutUrl());
				mSession.setSupportURL(login.getSupportUrl());
				mSession.setRatesURL(login.getRatesURL());
				mSession.setCallForwardNumbers(login.getCallForwardNumbers());
				mSession.setCallerNumber(login.getCallerNumber());
				mSession.setBalance(login.getBalance());
				mSession.setCardLanguage(login.getCardLanguage());
				mSession.setDdiNumber(login.getDdiNumber());
				mSession.setDdiExpiryDate(login.getDdiExpiryDate());
				mSession.setDefaultCountryCode(login.getDefaultCountryCode());
				mSession.setDIDUrl(login.getDidUrl());

				SharedPreferences.Editor editor = getSharedPreferences(
						"IDD1714", MODE_MULTI_PROCESS).edit();
				
				// When unchecked, only RememberMe=false is written; values saved earlier stay in
				// the file but are neither restored nor prefilled, because both onCreate and
				// initUiContent check this flag first.
				if (mRememberMeCheckBox.isChecked()) {

					editor.putBoolean("RememberMe", true);
					editor.putString("RegisterNumber",
							mSession.getRegisterNumber());
					editor.putString("Password", mSession.getPassword());
					editor.putString("CardId", mSession.getCardId());
					editor.putString("CardType", mSession.getCardName());
					editor.putString("CardLanguage",
							mSession.getCardLanguage());
					editor.putString("CallForwardNumbers", TextUtils.join(",",
							mSession.getCallForwardNumbers()));
					editor.putString("PaymentURL", mSession.getPaymentURL());
					editor.putString("DIDURL", mSession.getDIDUrl());
					editor.putString("RatesURL", mSession.getRatesURL());
					editor.putString("SupportURL", mSession.getSupportURL());
					editor.putString("AboutURL", mSession.getAboutURL());
					editor.putString("CountryCode",
							mSession.getDefaultCountryCode());
					editor.putString("CallerNumber",
							mSession.getCallerNumber());
					editor.putString("DDINumber", mSession.getDdiNumber());
					editor.putString("DDIDate", mSession.getDdiExpiryDate());
					editor.putString("ExpiryDate", mSession.getExpiryDate());
					editor.putString("Balance", mSession.getBalance());
					/**
					 * Save Card List.
					 */
					editor.putInt("CardList", mSession.getCardList().size());
					for (int i = 0; i < mSession.getCardList().size(); i++) {
						Card tmp = mSession.getCardList().get(i);
						editor.putString("CardList" + i, tmp.getId() + ","
								+ tmp.getName());
						// Languages are joined through each CardLanguage's string form; the loader
						// treats every comma-separated piece as a language name.
						editor.putString("CardListLanguages" + i, TextUtils
								.join(",", tmp.getLanguages()));
					}
					/**
					 * Save CLI setting.
					 */
					editor.putBoolean("SettingCLIDisplay", true);
				} else {
					editor.putBoolean("RememberMe", false);
				}
				
    			// commit writes synchronously, so the preferences are on disk before CCallService
    			// starts below.
    			editor.commit();

				// Set Default Country Code.
				String defaultCountryCode = login.getDefaultCountryCode();
				// Here only null falls back to Singapore (+65); the restore path in onCreate also
				// treats an empty string that way.
				if (defaultCountryCode != null) {
					defaultCountryCode = defaultCountryCode.replace("+", "");
					mEditSelectCountry.setText(mSession
							.getCountryByCode(defaultCountryCode));
					mTxtCountryCode.setText("+" + defaultCountryCode);
				} else {
					mEditSelectCountry.setText("Singapore");
					mTxtCountryCode.setText("+65");
				}

				Intent service = new Intent(getApplicationContext(),
						CCallService.class);
				startService(service);

				Intent intent = new Intent(getApplicationContext(),
						KeypadActivity.class);
				// REORDER_TO_FRONT brings an existing KeypadActivity in the task to the front
				// instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Turns each "code,name" line of the raw countrycodes resource into "name (+code)", for
	 * example "65,Singapore" becomes "Singapore (+65)". Putting the name first is what makes the
	 * later sort alphabetical by country.
	 */
	private List<String> readCountryCode() {

		List<String> countryCodes = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					new BufferedInputStream(getResources().openRawResource(
							R.raw.countrycodes))));
			String line;

			countryCodes = new ArrayList<String>();
			while ((line = reader.readLine()) != null) {
				String[] arr = line.split(",");
				countryCodes.add(new StringBuilder(arr[1]).append(" (+")
						.append(arr[0]).append(")").toString());
			}

		} catch (IOException e) {
			// An I/O error during reading is only logged; the lines read so far are still sorted
			// and returned.
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Collections.sort(countryCodes);
		return countryCodes;
	}

	/**
	 * Binds the spinner to the Session's card list, then, if RememberMe is set, prefills the
	 * number and password and selects the card whose id equals the saved "CardId". When no card
	 * matches, the spinner keeps its default first position.
	 */
	private void initUiContent() {

		List<Card> cards = mSession.getCardList();
		mSpinChooseCard.setAdapter(new ArrayAdapter<Card>(this,
				R.layout.spinner_text_view, cards));

		SharedPreferences sharedata = getSharedPreferences(
				"IDD1714", MODE_MULTI_PROCESS);
		boolean isRemember = sharedata.getBoolean("RememberMe", false);
		mRememberMeCheckBox.setChecked(isRemember);
		if (isRemember) {
			mMobileNumberTxt
					.setText(sharedata.getString("RegisterNumber", ""));
			mPasswordTxt.setText(sharedata.getString("Password", ""));
			String cardId = sharedata.getString("CardId", "");
			for (int i = 0; i < cards.size(); i++) {
				if (cards.get(i).getId().equals(cardId)) {
					mSpinChooseCard.setSelection(i);
					break;
				}
			}
		}
	}

	/**
	 * Checks run in order: empty number, empty password, then a password shorter than 6
	 * characters. The number sent is the code digits followed by the mobile number, so "+65" and
	 * "91234567" give "6591234567".
	 */
	public void btnLogin_onClick(View v) {

		if (mMobileNumberTxt.getText().length() == 0) {
			Toast.makeText(getApplicationContext(),
					"Please enter a mobile number!", Toast.LENGTH_SHORT).show();
			mMobileNumberTxt.requestFocus();
		} else if (mPasswordTxt.getText().length() == 0) {
			Toast.makeText(getApplicationContext(),
					"Please enter a password!", Toast.LENGTH_SHORT).show();
			mPasswordTxt.requestFocus();
		} else if (mPasswordTxt.getText().length() < 6) {
			Toast.makeText(getApplicationContext(),
					"Password length must between 6 to 16.", Toast.LENGTH_SHORT)
					.show();
			mPasswordTxt.requestFocus();
		} else {

			// Do AsyncTask to log in
			LoginAsyncTask loginAsyncTask = new LoginAsyncTask();
			loginAsyncTask.execute(mTxtCountryCode.getText().toString()
					.replace("+", "")
					+ mMobileNumberTxt.getText().toString(), mPasswordTxt
					.getText().toString(), ((Card) mSpinChooseCard
					.getSelectedItem()).getId());
		}
	}

	public void btnForgotPassword_onClick(View v) {

		Intent intent = new Intent(this, ForgotPasswordActivity.class);
		// Passes the mobile number as typed, without the country code.
		intent.putExtra("mobilenumber", mMobileNumberTxt.getText().toString());
		startActivity(intent);
	}

	public void selectCountry_onClick(View v) {
		// Id 5 is the only dialog id that onCreateDialog builds itself.
		showDialog(5);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {
		case 5:
			AdapterView.OnItemClickListener countrySelectAction = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Position 0 is handled as Singapore; any other position maps to index
					// position - 1 of the Session country list.
					if (position == 0) {
						mEditSelectCountry.setText("Singapore");
						mTxtCountryCode.setText("+65");
					} else {
						String item = mSession.getCountryCode().get(
								position - 1);
						// For "Viet Nam (+84)" the name is "Viet Nam " (trailing space included,
						// since it is cut at the bracket), and the code shown is "+84".
						mEditSelectCountry.setText(item.substring(0,
								item.indexOf("(")));
						mTxtCountryCode.setText(item.substring(
								item.indexOf("(") + 1, item.indexOf(")")));
					}
					mCountrySelectDialog.dismiss();
					// Removing the dialog makes showDialog(5) rebuild it, with a new listener, on
					// the next tap.
					removeDialog(5);
				}
			};
			mCountrySelectDialog = new CountrySelectDialog(this,
					mSession.getCountryCode(), countrySelectAction);
			mCountrySelectDialog.setTitle(R.string.select_country);
			dialog = mCountrySelectDialog;
			break;

		default:
			// Any other id falls through to the default Activity handling.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	public void btnRegister_onClick(View v) {
		Intent i = new Intent(this, RegisterActivity.class);
		startActivity(i);
	}
}
