/*
 * Drives the dialer tab: a keypad fills a filtered number field, and the call button either places
 * a direct phone call or sends a callback request to a web endpoint, depending on the prefix of
 * the stored caller number. On creation it may restore a remembered login from shared preferences
 * into mSession, then shows the balance and card name. A broadcast receiver later replaces the
 * balance text with balance plus expiry. onResume creates the tone generator and binds the balance
 * service, and onPause releases and unbinds them, so the two must stay matched. Direct calls, and
 * callback requests the server reports as successful, are saved as recent-call rows through the
 * database adapter.
 */
package vn.com.renlera.idd1714.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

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
import vn.com.renlera.idd1714.data.RecentCall;
import vn.com.renlera.idd1714.database.DbAdapter;
import vn.com.renlera.idd1714.sax.CallbackHandler;
import vn.com.renlera.idd1714.sax.data.Callback;
import vn.com.renlera.idd1714.sax.data.Card;
import vn.com.renlera.idd1714.sax.data.CardLanguage;
import vn.com.renlera.idd1714.service.CCallService;
import vn.com.renlera.idd1714.service.ICCallService;
import vn.com.renlera.idd1714.service.InterceptCallService;

/**
 * Keypad screen shown as tab 0 of the tab wrapper; it uses mSession, mSharedata, mTelMgr and
 * mService, which are not declared in this class.
 */
public class KeypadActivity extends TabsWrapperActivity {

	protected static final String TAG = "KeypadActivity";

	/**
	 * Intent extra holding a number to prefill; read in onCreate and again in onNewIntent when the
	 * running activity is reused.
	 */
	public static final String EXTRA_PHONE_NUMBER = "phone_number";

	/**
	 * Created and registered once in onCreate and unregistered in onDestroy; the null checks in
	 * both places stop a double registration.
	 */
	private BroadcastReceiver mBalanceReceiver;

	private TextView mTxtBalance;
	private TextView mTxtCardName;
	private TextView mTxtMynumber;
	private EditText mEditPhoneNumber;

	/**
	 * Both flags are read from system settings on each onResume and default to enabled when the
	 * setting is absent.
	 */
	private boolean mDTMFToneEnabled;
	private ToneGenerator mToneGenerator;
	/**
	 * Guards mToneGenerator, which onResume creates, playTone uses, and onPause releases and
	 * nulls.
	 */
	private Object mToneGeneratorLock = new Object();

	/**
	 * ToneGenerator volume on its 0 to 100 scale.
	 */
	private static final int TONE_RELATIVE_VOLUME = 80;
	
	/**
	 * Tones go to the music stream, and onResume points the volume keys at the same stream.
	 */
	private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;
	private static final int TONE_LENGTH_MS = 150;
	
	private boolean hapticFeedbackEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.tab_keypad);

		setContentView(R.layout.keypad);

		setCurrentSelectedTab(0);

		setupViews();

		boolean isRemember = false;

		SharedPreferences sharedata = getSharedPreferences("IDD1714", MODE_MULTI_PROCESS);

		// The session is restored only when both RememberMe and isLogin are true; otherwise
		// mSession keeps whatever it already holds.
		isRemember = sharedata.getBoolean("RememberMe", false)
				&& sharedata.getBoolean("isLogin", false);

		if (isRemember) {
			mSession.setRegisterNumber(sharedata.getString("RegisterNumber", ""));
			mSession.setPassword(sharedata.getString("Password", ""));
			mSession.setCardId(sharedata.getString("CardId", ""));
			mSession.setCardName(sharedata.getString("CardType", ""));
			mSession.setCardLanguage(sharedata.getString("CardLanguage", ""));
			String callForwardNumbers = sharedata.getString("CallForwardNumbers", "");
			// An empty string is not split, since split would yield one empty entry.
			if (!"".equals(callForwardNumbers))
				mSession.setCallForwardNumbers(callForwardNumbers.split(","));
			mSession.setPaymentURL(sharedata.getString("PaymentURL", ""));
			mSession.setDIDUrl(sharedata.getString("DIDURL", ""));
			mSession.setRatesURL(sharedata.getString("RatesURL", ""));
			mSession.setSupportURL(sharedata.getString("SupportURL", ""));
			mSession.setAboutURL(sharedata.getString("AboutURL", ""));
			mSession.setDefaultCountryCode(sharedata.getString("CountryCode", ""));
			mSession.setCallerNumber(sharedata.getString("CallerNumber", ""));
			mSession.setBalance(sharedata.getString("Balance", "0.0"));
			mSession.setDdiNumber(sharedata.getString("DDINumber", ""));
			mSession.setDdiExpiryDate(sharedata.getString("DDIDate", ""));
			mSession.setExpiryDate(sharedata.getString("ExpiryDate", ""));
			
			// Cards are stored as a count under CardList, plus one CardList<i> entry of id,name
			// and one CardListLanguages<i> entry of comma-separated names; for example CardList0 =
			// 7,Gold gives id 7 and name Gold.
			int cardCount = sharedata.getInt("CardList", 0);

			List<Card> cards = new ArrayList<Card>();
			
			for (int i = 0; i < cardCount; i++) {
				String[] cardInfo = sharedata.getString("CardList" + i, "").split(",");
				
				Card card = new Card();
				card.setId(cardInfo[0]);
				card.setName(cardInfo[1]);
				
				cardInfo = sharedata.getString("CardListLanguages" + i, "").split(",");
				
				List<CardLanguage> languages = new ArrayList<CardLanguage>();
				// An empty languages entry still splits to one empty string, which gives a single
				// language with an empty name.
				for(int j = 0; j < cardInfo.length; j++) {
					CardLanguage language = new CardLanguage();
					language.setName(cardInfo[j]);
					languages.add(language);
				}
				
				card.setLanguages( languages );
				
				cards.add(card);
			}
			
			mSession.setCardList( cards );
		}
		
		// Set balance
		mTxtBalance.setText( mSession.getBalance() );
		
		// Sets isLogin only after the restore check above has read it.
		SharedPreferences.Editor editor = mSharedata.edit();
		editor.putBoolean("isLogin", true);
		editor.commit();
		
		mTxtCardName.setText(mSession.getCardName());

        // The caller number is passed to saveCountryCodeByCallerNumber only when it is non-null
        // and non-empty.
        if ( mSession.getCallerNumber() == null
        		|| "".equals(mSession.getCallerNumber()) )
        	;
		else
			saveCountryCodeByCallerNumber(mSession.getCallerNumber());

		setCallNumberContent(getIntent().getStringExtra(EXTRA_PHONE_NUMBER));
        
		// The receiver turns balance broadcasts into the balance label; until one arrives, the
		// label shows the session balance set above.
		if (mBalanceReceiver == null) {
			mBalanceReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(CCallService.RECEIVER_ACTION_BALANCE)) {
						Log.v(TAG, "Set balance value : "
								+ intent.getStringExtra(CCallService.INTENT_PARAM_BALANCE));

						try {
							// The server expiry uses a month abbreviation (dd-MMM-yyyy) and is
							// shown as numeric dd-MM-yyyy; the English locale makes the
							// abbreviation parse the same whatever the device language.
							SimpleDateFormat fromServer = new SimpleDateFormat(
									"dd-MMM-yyyy", Locale.ENGLISH);
							SimpleDateFormat myFormat = new SimpleDateFormat(
									"dd-MM-yyyy", Locale.ENGLISH);
							String balance = intent.getStringExtra(CCallService.INTENT_PARAM_BALANCE);
							String expiryDate = myFormat.format(fromServer
									.parse(intent.getStringExtra(CCallService.INTENT_PARAM_EXPIRY_DATE)));

							// Measures the long label in pixels with the view's own paint; if it
							// fits within the view width less 5 px it is used, otherwise the
							// shorter EX label is shown.
							Paint paint = mTxtBalance.getPaint();
							int strWidth = (int) paint.measureText(balance
									+ "   Expiry " + expiryDate);

							if (strWidth < mTxtBalance.getWidth() - 5)
								mTxtBalance.setText(balance + "   Expiry "
										+ expiryDate);
							else
								mTxtBalance.setText(balance + "      EX "
										+ expiryDate);
						} catch (ParseException e) {
							// An expiry that fails to parse leaves only the balance shown.
							mTxtBalance.setText(intent.getStringExtra(CCallService.INTENT_PARAM_BALANCE));
						}

						// Closes the dialog opened by the balance icon or the refresh button.
						dismissProgressDialog();
					}
				}

			};
			IntentFilter filter = new IntentFilter(CCallService.RECEIVER_ACTION_BALANCE);

			registerReceiver(mBalanceReceiver, filter);
		}
		
		// Started on every creation; starting a service that is already running only delivers
		// another start request to it.
		Intent serviceIntent = new Intent(this, InterceptCallService.class);
		startService(serviceIntent);
	}
	
	/**
	 * Sends the user to MyMobileNumberActivity whenever no caller number is stored, never when the
	 * SIM reports no line number, and only once when the digits-only SIM number is not inside the
	 * digits-only caller number. For example, SIM 555-01 becomes 55501 and matches caller 4455501.
	 * In every other case it shows +caller in the my-number label.
	 */
	private void setLocalNumber() {
		String tel = mTelMgr.getLine1Number();
		if (tel != null)
			tel = tel.replaceAll("[^\\d]", "");

		String caller = mSession.getCallerNumber();
		if (caller != null)
			caller = caller.replaceAll("[^\\d]", "");

		boolean callDialog = false;

		if (caller == null || "".equals(caller))
			callDialog = true;
		else if (tel == null || "".equals(tel))
			;
		else if (caller.indexOf(tel) == -1) {
			// runTimes starts true and is cleared here, so a mismatch prompts only the first time.
			if (mSharedata.getBoolean("runTimes", true)) {
				SharedPreferences.Editor editor = mSharedata.edit();
				editor.putBoolean("runTimes", false);
				editor.commit();
				
				callDialog = true;
			}
		}

		if (callDialog) {
			// Tab 4 stays selected while the number screen is open; onResume resets it to 0 on
			// return.
			setCurrentSelectedTab(4);
			
			Intent intent = new Intent(this, MyMobileNumberActivity.class);
			startActivity(intent);
		} else {
			setCurrentSelectedTab(0);
			mTxtMynumber.setText("+" + mSession.getCallerNumber());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		setCurrentSelectedTab(0);
		
		ContentResolver contentResolver = getContentResolver();
		mDTMFToneEnabled = Settings.System.getInt(contentResolver,
				Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
		hapticFeedbackEnabled = Settings.System.getInt(contentResolver,
				Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 1;

		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				// Construction can throw a RuntimeException; the generator then stays null and
				// playTone plays nothing.
				try {
					mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE,
							TONE_RELATIVE_VOLUME);
					setVolumeControlStream(DIAL_TONE_STREAM_TYPE);
				} catch (RuntimeException e) {
					mToneGenerator = null;
				}
			}
		}
		
		Intent service = new Intent(this, CCallService.class);
		// Flags 0 omit BIND_AUTO_CREATE, so the connection arrives only while the service is
		// already running; onServiceConnected then requests the balance.
		bindService(service, mConn, 0);
		
		// Runs after the bind on every resume, so returning from the number screen checks the
		// caller number again.
		setLocalNumber();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setCallNumberContent(intent.getStringExtra(EXTRA_PHONE_NUMBER));
	}

	/**
	 * A given number replaces the field text, with the cursor moved to its end. A null number
	 * instead prefills the digits of the saved country setting, so the default Singapore (+65)
	 * gives 65, unless SettingShowCountry is off.
	 */
	private void setCallNumberContent(String phoneNumber) {
		if (phoneNumber != null) {
			mEditPhoneNumber.setText(phoneNumber);

			if (phoneNumber.length() > 0)
				mEditPhoneNumber.setSelection(mEditPhoneNumber.length());
		} else {
			if (mSharedata.getBoolean("SettingShowCountry", true)) {
				mEditPhoneNumber.setText(
						mSharedata.getString("SettingCountry", "Singapore (+65)")
								.replaceAll("[^\\d]", ""));
				mEditPhoneNumber.setSelection(mEditPhoneNumber.length());
			} else
				mEditPhoneNumber.setText("");
		}
	}

	/**
	 * Returns true when the contacts provider's phone lookup finds at least one contact matching
	 * number; the number is URI-encoded before it is appended to the filter URI.
	 */
	public boolean contactExists(String number) {
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] phoneNumberProjection = {
				ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.NUMBER,
				ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = this.getContentResolver().query(lookupUri,
				phoneNumberProjection, null, null, null);
		try {
			if (cur.moveToFirst()) {
				return true;
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return false;
	}

	private void setupViews() {
		mEditPhoneNumber = (EditText) findViewById(R.id.editPhoneNumber);

		// Every insert, setText included, keeps only digits, * and #, so a pasted +65 1234 becomes
		// 651234.
		mEditPhoneNumber.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				return source.toString().replaceAll("[^\\d*#]", "");
			}
		} });

		// TYPE_NULL keeps the soft keyboard from opening, so text arrives only through the keypad
		// buttons and keyPressed.
		mEditPhoneNumber.setInputType(EditorInfo.TYPE_NULL);
		mEditPhoneNumber.setHint(mSession.getCardName());

		mTxtBalance = (TextView) findViewById(R.id.txt_balance);
		mTxtMynumber = (TextView) findViewById(R.id.txt_mynumber);
		mTxtCardName = (TextView) findViewById(R.id.txt_cardName);

		ImageButton btnClearAll = (ImageButton) findViewById(R.id.btn_clearAll);

		ImageView imgBalance = (ImageView) findViewById(R.id.img_balance);

		// Shows dialog 0 and asks the bound service for the balance; the reply comes through
		// mBalanceReceiver, which dismisses the dialog.
		imgBalance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					showDialog(0);
					mService.requestBalance();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		});

		Button btn0 = (Button) findViewById(R.id.btn0);
		Button btn1 = (Button) findViewById(R.id.btn1);
		Button btn2 = (Button) findViewById(R.id.btn2);
		Button btn3 = (Button) findViewById(R.id.btn3);
		Button btn4 = (Button) findViewById(R.id.btn4);
		Button btn5 = (Button) findViewById(R.id.btn5);
		Button btn6 = (Button) findViewById(R.id.btn6);
		Button btn7 = (Button) findViewById(R.id.btn7);
		Button btn8 = (Button) findViewById(R.id.btn8);
		Button btn9 = (Button) findViewById(R.id.btn9);
		Button btnStar = (Button) findViewById(R.id.btnStar);
		Button btnHex = (Button) findViewById(R.id.btnHex);

		Button btnRefresh = (Button) findViewById(R.id.btnRefresh);
		Button btnCall = (Button) findViewById(R.id.btnCall);
		Button btnDelete = (Button) findViewById(R.id.btnDelete);

		btn0.setBackgroundResource(R.drawable.key_0);
		btn1.setBackgroundResource(R.drawable.key_1);
		btn2.setBackgroundResource(R.drawable.key_2);
		btn3.setBackgroundResource(R.drawable.key_3);
		btn4.setBackgroundResource(R.drawable.key_4);
		btn5.setBackgroundResource(R.drawable.key_5);
		btn6.setBackgroundResource(R.drawable.key_6);
		btn7.setBackgroundResource(R.drawable.key_7);
		btn8.setBackgroundResource(R.drawable.key_8);
		btn9.setBackgroundResource(R.drawable.key_9);
		btnStar.setBackgroundResource(R.drawable.key_asterisk);
		btnHex.setBackgroundResource(R.drawable.key_hex);

		btnCall.setBackgroundResource(R.drawable.key_call);
		btnDelete.setBackgroundResource(R.drawable.key_back);
		btnRefresh.setBackgroundResource(R.drawable.key_empty);

		btn1.setOnClickListener(dialerOnClickListener);
		btn2.setOnClickListener(dialerOnClickListener);
		btn3.setOnClickListener(dialerOnClickListener);
		btn4.setOnClickListener(dialerOnClickListener);
		btn5.setOnClickListener(dialerOnClickListener);
		btn6.setOnClickListener(dialerOnClickListener);
		btn7.setOnClickListener(dialerOnClickListener);
		btn8.setOnClickListener(dialerOnClickListener);
		btn9.setOnClickListener(dialerOnClickListener);
		btn0.setOnClickListener(dialerOnClickListener);
		// Only btn0 and btnDelete take long presses.
		btn0.setOnLongClickListener(dialerOnLongClickListener);

		btnStar.setOnClickListener(dialerOnClickListener);
		btnHex.setOnClickListener(dialerOnClickListener);

		btnRefresh.setOnClickListener(dialerOnClickListener);
		btnCall.setOnClickListener(dialerOnClickListener);
		btnDelete.setOnClickListener(dialerOnClickListener);
		btnDelete.setOnLongClickListener(dialerOnLongClickListener);

		btnClearAll.setOnClickListener(mClearAllAction);
	}

	private View.OnClickListener mClearAllAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mEditPhoneNumber.setText("");
		}

	};

	/**
	 * A long press on delete clears the field. Returning true for every view, btn0 included,
	 * consumes the press, so no click follows it.
	 */
	View.OnLongClickListener dialerOnLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View view) {
			switch (view.getId()) {
			case R.id.btnDelete:
				mEditPhoneNumber.setText("");
				playHapticFeedback();
				break;
			}

			return true;
		}
	};

	/**
	 * Maps each key to a ToneGenerator DTMF tone index, where 0 to 9 are the digits, 10 is star
	 * and 11 is pound, and forwards the matching key code to the field. Call, refresh and delete
	 * leave the tone at -1 and play none; haptic feedback follows every click.
	 */
	View.OnClickListener dialerOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			int toneToPlay = -1;	
			switch (view.getId()) {
			case R.id.btnCall:
				if (mEditPhoneNumber.getText().length() == 0) {
					Toast.makeText(KeypadActivity.this,
							"Please enter a call number.", Toast.LENGTH_SHORT)
							.show();
				} else {
					String number = mEditPhoneNumber.getText().toString();
					String callerNumber = mSession.getCallerNumber();
					
					Log.e("destinationNumber", number);
					Log.e("callingNumber", callerNumber);

					// Caller numbers starting with 84 place a direct call; all others go through
					// the callback request.
					if (callerNumber.startsWith("84")) {
						number = number.replace("+", "");

						// Numbers starting with 0 or 84 are dialled as they are; any other number,
						// such as 6512345, gets Constants.IDD1714_NUMBER in front.
						if (!number.startsWith("0") && !number.startsWith("84"))
							number = Constants.IDD1714_NUMBER + number;

						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + number));

						DbAdapter dbAdapter = App.getDbAdapter();
						dbAdapter.open();

						// The recent-call row stores the field text, not the prefixed number that
						// is dialled.
						RecentCall recent = new RecentCall();
						recent.setCalCallTime(Calendar.getInstance());
						recent.setRegisteredNumber(mSession.getUsername());
						recent.setDestinationNumber(mEditPhoneNumber.getText()
								.toString());

						dbAdapter.insertRecentRecord(recent);

						dbAdapter.close();

						startActivity(callIntent);
					} else {
						// The number is URL-encoded for the query string, so # is sent as %23.
						CallBackAsync callBackAsync = new CallBackAsync();
						callBackAsync.execute(URLEncoder.encode(number));
					}
				}
				break;

			case R.id.btn1:
				toneToPlay = 1;
				keyPressed(KeyEvent.KEYCODE_1);
				break;
				
			case R.id.btn2:
				toneToPlay = 2;
				keyPressed(KeyEvent.KEYCODE_2);
				break;
				
			case R.id.btn3:
				toneToPlay = 3;
				keyPressed(KeyEvent.KEYCODE_3);
				break;
				
			case R.id.btn4:
				toneToPlay = 4;
				keyPressed(KeyEvent.KEYCODE_4);
				break;
				
			case R.id.btn5:
				toneToPlay = 5;
				keyPressed(KeyEvent.KEYCODE_5);
				break;
				
			case R.id.btn6:
				toneToPlay = 6;
				keyPressed(KeyEvent.KEYCODE_6);
				break;
				
			case R.id.btn7:
				toneToPlay = 7;
				keyPressed(KeyEvent.KEYCODE_7);
				break;
				
			case R.id.btn8:
				toneToPlay = 8;
				keyPressed(KeyEvent.KEYCODE_8);
				break;
				
			case R.id.btn9:
				toneToPlay = 9;
				keyPressed(KeyEvent.KEYCODE_9);
				break;
				
			case R.id.btnStar:
				toneToPlay = 10;
				keyPressed(KeyEvent.KEYCODE_STAR);
				break;
				
			case R.id.btn0:
				toneToPlay = 0;
				keyPressed(KeyEvent.KEYCODE_0);
				break;
				
			case R.id.btnHex:
				toneToPlay = 11;
				keyPressed(KeyEvent.KEYCODE_POUND);
				break;
			
			case R.id.btnRefresh:
				try {
					showDialog(0);
					mService.requestBalance();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			
			case R.id.btnDelete:
				keyPressed(KeyEvent.KEYCODE_DEL);
				break;

			default:
				break;
			}

			if ( toneToPlay != -1 )
				playTone( toneToPlay );
			
			playHapticFeedback();
		}
	};

	/**
	 * A synthetic key-down lets the EditText insert at the cursor or delete before it, just as a
	 * hardware key would.
	 */
	private void keyPressed(int keyCode) {
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		mEditPhoneNumber.onKeyDown(keyCode, event);
	}

	/**
	 * Vibrates for 60 ms when the system haptic setting was on at the last onResume.
	 */
	private void playHapticFeedback() {
		if (hapticFeedbackEnabled) {
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE))
					.vibrate(60);
		}
	}

	/**
	 * Plays nothing when dial tones are off, when the ringer is silent or vibrate-only, or when no
	 * generator exists; each tone lasts TONE_LENGTH_MS.
	 */
	private void playTone(int tone) {
		if (!mDTMFToneEnabled)
			return;

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();

		if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
				|| (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
			return;
		}

		// The lock keeps onPause from releasing the generator while a tone is starting.
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				return;
			}

			mToneGenerator.startTone(tone, TONE_LENGTH_MS);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Releasing here frees the audio resource while the screen is hidden, and onResume makes a
		// new one.
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator != null) {
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}
		
		// Matches the bindService call in onResume.
		unbindService( mConn );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mBalanceReceiver != null) {
			unregisterReceiver(mBalanceReceiver);
			mBalanceReceiver = null;
		}
	}

	/**
	 * Sets mService when bound and requests the balance at once, so the label refreshes on every
	 * resume while the service runs.
	 */
	private ServiceConnection mConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ICCallService.Stub.asInterface(service);
			
			try {
				mService.requestBalance();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Sends the callback request off the UI thread. onPreExecute shows dialog 0, doInBackground
	 * fetches and parses the XML reply into a Callback, and onPostExecute dismisses the dialog,
	 * shows the message and resets the field.
	 */
	private class CallBackAsync extends AsyncTask<String, Void, Callback> {

		@Override
		protected void onPreExecute() {
			showDialog(0);
		}

		@Override
		protected Callback doInBackground(String... params) {
			Callback callback = new Callback();

			try {
				List<String> listParameters = new ArrayList<String>(6);
				// The first entry carries the base URL and script together with u=, so joining
				// with & yields base+script u=...&p=...&c=...&d=...&systemid=...&cardid=....
				listParameters.add(Constants.URL_BASE
						+ Constants.SCRIPT_CALLBACK + "u="
						+ mSession.getUsername());
				listParameters.add("p=" + URLEncoder.encode(mSession.getPassword()));
				listParameters.add("c=" + mSession.getCallerNumber());
				
				// With SettingCLIDisplay on, which is the default, the destination gets 00 in
				// front, so 6512345 is sent as d=006512345.
				if( mSharedata.getBoolean("SettingCLIDisplay", true) )
					listParameters.add("d=00" + params[0]);
				else listParameters.add("d=" + params[0]);
				
				listParameters.add("systemid=idd1714-1000");
				listParameters.add("cardid=" + mSession.getCardId());

				String parameters = TextUtils.join("&", listParameters);

				URL url = new URL(parameters);

				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// The handler writes the result code and message straight into callback, which is
				// returned after parsing.
				CallbackHandler handler = new CallbackHandler(callback);
				xr.setContentHandler(handler);

				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
				try (InputStream in = connection.getInputStream()) {
					xr.parse(new InputSource(in));
				}
			} catch (IOException ex) {
				ex.printStackTrace();

				// Network, parser-setup and XML failures all set RESULT_CONNECTION_ERROR; only the
				// message differs.
				callback.setResultCode(Callback.RESULT_CONNECTION_ERROR);
				callback.setResultMsg("Failed to connect to server. Try again later.");
			} catch (ParserConfigurationException ex) {
				ex.printStackTrace();

				callback.setResultCode(Callback.RESULT_CONNECTION_ERROR);
				callback.setResultMsg("Invalid  server response.");
			} catch (SAXException ex) {
				ex.printStackTrace();

				callback.setResultCode(Callback.RESULT_CONNECTION_ERROR);
				callback.setResultMsg("Invalid  server response.");
			}

			return callback;
		}

		@Override
		protected void onPostExecute(Callback callback) {
			dismissProgressDialog();

			int resultCode = callback.getResultCode();

			Toast.makeText(getApplicationContext(), callback.getResultMsg(),
					Toast.LENGTH_LONG).show();

			// Only a successful request is saved as a recent call. It uses the field text, which
			// is still unchanged here because the reset comes after.
			if (resultCode == Callback.RESULT_CODE_CALL_REQUEST_SUCCESSFUL) {
				DbAdapter dbAdapter = App.getDbAdapter();
				dbAdapter.open();

				RecentCall recent = new RecentCall();
				recent.setCalCallTime(Calendar.getInstance());
				recent.setRegisteredNumber(mSession.getUsername());
				recent.setDestinationNumber(mEditPhoneNumber.getText()
						.toString());

				dbAdapter.insertRecentRecord(recent);

				dbAdapter.close();
			}
			
			// Resets the field to the country prefix or to empty, just as setCallNumberContent
			// does for a null number.
			if (mSharedata.getBoolean("SettingShowCountry", true)) {
				mEditPhoneNumber.setText(
						mSharedata.getString("SettingCountry", "Singapore (+65)")
								.replaceAll("[^\\d]", ""));
				mEditPhoneNumber.setSelection(mEditPhoneNumber.length());
			} else
				mEditPhoneNumber.setText("");
		}

	}

}
