/*
 * Shows the settings tab as a fixed 17-row list built from session values. On creation, if the
 * user asked to be remembered and is logged in, those values are first restored from shared
 * preferences. While the screen is in front it binds to the call service and asks for the balance,
 * and a broadcast receiver rebuilds the adapter when the balance action arrives. Row clicks open
 * other screens, browser pages carrying account query parameters, or a share chooser. The
 * follow-me radio buttons dial a forwarding code built from the virtual number, and a background
 * task can send a card top-up request and parse the XML reply.
 */
package vn.com.renlera.idd1714.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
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
import vn.com.renlera.idd1714.sax.CardTopupHandler;
import vn.com.renlera.idd1714.sax.data.Card;
import vn.com.renlera.idd1714.sax.data.CardLanguage;
import vn.com.renlera.idd1714.sax.data.CardTopup;
import vn.com.renlera.idd1714.service.CCallService;
import vn.com.renlera.idd1714.service.ICCallService;

public class SettingsMainListActivity extends TabsWrapperActivity {	
	/**
	 * Row count returned by the adapter; it has to match the positions that getView builds, 0
	 * through 16.
	 */
	private final static int SETTINGS_ITEM_NUM = 17;
    
    private ListView mList;    
    
    private EditText mEditPINNumber;    
    private BroadcastReceiver mBalanceReceiver;
    
    /**
     * Once connected, the binder is wrapped in the service interface and a balance request goes
     * out at once; the list is refreshed later by the balance receiver registered in onCreate when
     * that action is broadcast.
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
				// A failed remote call is only logged; the list keeps showing the balance already
				// held in the session.
				e.printStackTrace();
			}
		}
	};
    
	@Override
	public void onCreate(Bundle savedInstanceState) {    	
		super.onCreate(savedInstanceState);		
		setTitle(R.string.tab_settings);
		setContentView(R.layout.country_list);
		mList = (ListView) this.findViewById(R.id.listCountry);
		SettingsMainAdapter adapter = new SettingsMainAdapter();
		mList.setAdapter(adapter);
		mList.setOnItemClickListener(mSettingsMainListOnItemClickAction);
	
        // MODE_MULTI_PROCESS makes the preferences reload from disk, so values written by another
        // process are seen.
        SharedPreferences sharedata = getSharedPreferences("IDD1714", Context.MODE_MULTI_PROCESS);
        boolean isRemember = sharedata.getBoolean("RememberMe", false);
        boolean isLogin = sharedata.getBoolean("isLogin", false);
        // The session is restored only when both flags are true; remembered but logged out leaves
        // the session untouched.
        if (isRemember && isLogin) {
        	isRemember = true;
        } else {
        	isRemember = false;
        }
        if (isRemember) {
        	mSession.setRegisterNumber(sharedata.getString("RegisterNumber", ""));
        	mSession.setPassword(sharedata.getString("Password", ""));
        	mSession.setCardId(sharedata.getString("CardId", ""));
        	mSession.setCardName(sharedata.getString("CardType", ""));
        	mSession.setCardLanguage(sharedata.getString("CardLanguage", ""));
        	// Stored as one comma-joined string, so "123,456" becomes two numbers; an empty value
        	// is skipped so the session never gets a one-element array holding "".
        	String callForwardNumbers = sharedata.getString("CallForwardNumbers", "");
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
        	// "CardList" holds the card count, and card i is stored under "CardList"+i as
        	// "id,name" with its languages under "CardListLanguages"+i; a count of 2 reads
        	// CardList0 and CardList1. Each entry needs both an id and a name.
        	int len = sharedata.getInt("CardList", 0);
        	String[] arr;
        	List<Card> cards = new ArrayList<Card>();
        	for (int i = 0; i < len; i ++) {
        		arr = sharedata.getString("CardList" + i, "").split(",");
        		Card card = new Card();
        		card.setId(arr[0]);
        		card.setName(arr[1]);
        		arr = sharedata.getString("CardListLanguages" + i, "").split(",");
        		List<CardLanguage> languages = new ArrayList<CardLanguage>();
        		// An empty languages string splits into one element "", so such a card still gets
        		// one language, with an empty name.
        		for (int j = 0; j < arr.length; j ++) {
        			CardLanguage language = new CardLanguage();
        			language.setName(arr[j]);
        			languages.add(language);
        		}
        		card.setLanguages(languages);
        		cards.add(card);
        	}
        	mSession.setCardList(cards);
        }	
		
		// The null check keeps one receiver per instance; onDestroy unregisters it and clears the
		// field.
		if (mBalanceReceiver == null) {
			mBalanceReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// A fresh adapter makes every row, including the balance at position 4, be
					// rebuilt from the session before the progress dialog is closed.
					if (intent.getAction().equals(CCallService.RECEIVER_ACTION_BALANCE)) {
						SettingsMainAdapter adapter = new SettingsMainAdapter();
				        mList.setAdapter(adapter);
				        dismissProgressDialog();						
					}
				}
				
			};
			IntentFilter filter = new IntentFilter(CCallService.RECEIVER_ACTION_BALANCE);
			registerReceiver(mBalanceReceiver, filter);
		}		
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		setCurrentSelectedTab(4);
		
		// Rebuilding on every resume picks up any session changes made while another screen was in
		// front.
		SettingsMainAdapter adapter = new SettingsMainAdapter();
        mList.setAdapter(adapter);
        
        // With flags of 0 the bind does not create the service, so onServiceConnected runs only if
        // CCallService is already running or gets started some other way.
        Intent service = new Intent(this, CCallService.class);
		bindService(service, mConn, 0);		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the bind in onResume, so each resume and pause cycle holds exactly one
		// binding.
		unbindService(mConn);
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
	 * Follows the same null and -1 rules as createItemView, but the description is an EditText
	 * inflated from the follow-me item layout.
	 */
	private View createEditItemView(String title, String des, int res) {	    		
		View view = getLayoutInflater().inflate(R.layout.settings_item_followmeno, null);
		TextView mainTxt = (TextView)view.findViewById(R.id.txtMain);
		EditText desTxt = (EditText)view.findViewById(R.id.txtDes);
		ImageView rightImage = (ImageView)view.findViewById(R.id.ivRightImage);

		if (title != null)
			mainTxt.setText(title);
		else
			mainTxt.setText(" ");
		
		if (des != null)
			desTxt.setText(des);
		else {
			desTxt.setVisibility(View.GONE);
			mainTxt.setPadding(0, 22, 0, 22);
		} 

		if (res != -1)
			rightImage.setImageResource(res);
		else
			rightImage.setVisibility(View.GONE);
		
	    return view;
	}
	
	/**
	 * A null title shows a single space so the row keeps its height, and a null description hides
	 * the second line and pads the title 22 px above and below instead. A res of -1 hides the
	 * right image, and a new view is inflated on every call.
	 */
	private View createItemView(String title, String des, int res) {
		View view = getLayoutInflater().inflate(R.layout.settings_item_arrows, null);
		
		TextView mainTxt = (TextView)view.findViewById(R.id.txtMain);
		TextView desTxt = (TextView)view.findViewById(R.id.txtDes);
		ImageView rightImage = (ImageView)view.findViewById(R.id.ivRightImage);
		
		if (title != null)
			mainTxt.setText(title);
		else
			mainTxt.setText(" ");
		
		if (des != null)
			desTxt.setText(des);
		else {
			desTxt.setVisibility(View.GONE);
			mainTxt.setPadding(0, 22, 0, 22);
		} 
			
		if (res != -1)
			rightImage.setImageResource(res);
		else 
			rightImage.setVisibility(View.GONE);
		
	    return view;
	}
	
	/**
	 * The enable and disable radio buttons appear only when the description holds a digit, so
	 * "+84123" shows them and "None" hides them. The checked one follows
	 * Constants.FOLLOW_ME_SETTING, 1 for enable and 0 for disable; any other value leaves both
	 * unchecked.
	 */
	private View createFollowMeNumberView(String title, String des) {
		View view = getLayoutInflater().inflate(R.layout.settings_item_follow_me_number, null);
		
		TextView mainTxt = (TextView)view.findViewById(R.id.txtMain);
		TextView desTxt = (TextView)view.findViewById(R.id.txtDes);
		
		if (title != null)
			mainTxt.setText(title);
		else
			mainTxt.setText(" ");
		
		if (des != null)
			desTxt.setText(des);
		else {
			desTxt.setVisibility(View.GONE);
			mainTxt.setPadding(0, 22, 0, 22);
		} 
		
		RadioButton enable = (RadioButton)view.findViewById(R.id.follow_me_number_enable);
		RadioButton disable = (RadioButton)view.findViewById(R.id.follow_me_number_disable);
		
		if (!isContainNumeric(des)) {
			enable.setVisibility(View.GONE);
			disable.setVisibility(View.GONE);
		}
		
		if (Constants.FOLLOW_ME_SETTING == 1)
			enable.setChecked(true);
		if (Constants.FOLLOW_ME_SETTING == 0)
			disable.setChecked(true);
			
	    return view;
	}
	
	private View createTitleView(String title) {
		View view = getLayoutInflater().inflate(R.layout.title_view, null);
		
		TextView titleView = (TextView)view.findViewById(R.id.tvSettingsTitle);
		titleView.setText(title);
		
		return view;
	}
	
	/**
	 * Each row's position serves as both its item and its id, and getView ignores convertView, so
	 * every row is built anew.
	 */
	private class SettingsMainAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return SETTINGS_ITEM_NUM;
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Section titles sit at 0, 3, 7 and 11; the click listener acts on rows 2, 5, 6, 10
			// and 12 to 16.
			switch (position) {
				/** Main */
				case 0: {
					view = createTitleView(getString(R.string.main));
				}
				break;
				
				case 1: {
					// Stored numbers carry no leading "+", so it is added for display.
					view = createItemView(getString(R.string.registered_number), "+"+mSession.getUsername(), -1);
				}
				break;
				
				case 2: {
					view = createItemView(getString(R.string.my_mobile_number), "+"+mSession.getCallerNumber(),
						                      R.drawable.icon_set_arrows_right);
				}
				break;
				
				/** Credit info */
				case 3: {
					view = createTitleView(getString(R.string.credit_information));
				}
				break;
				
				case 4: {
					// Shown as stored; a restored session without a saved balance reads "0.0".
					view = createItemView(getString(R.string.balance), mSession.getBalance(), -1);
				}
				break;
				
				case 5: {
					view = createItemView(getString(R.string.top_up_credit_card), null, 
						                      R.drawable.icon_set_arrows_right);
				}
				break;
				
				case 6: {
					view = createItemView(getString(R.string.promotions), null, 
						                      R.drawable.icon_set_arrows_right);
				}
				break;
				/** Virtual number */
				case 7: {
					view = createTitleView(getString(R.string.virtual_number));
				}
				break;
				
				case 8: {					   
					 // Passing the virtual number as the description is what decides whether the
					 // radio buttons are shown.
					 view = createFollowMeNumberView(getString(R.string.number), mSession.getDdiNumber());
				}
				break;
				
				case 9: {
					view = createItemView(getString(R.string.expiry_date), mSession.getDdiExpiryDate(), -1);
				}
				break;
				
				case 10: {
					view = createItemView(getString(R.string.purchase_virtual_numbe), null, 
						                      R.drawable.icon_set_arrows_right);
				}
				break;
				
				/** Other options */
				case 11: {
					view = createTitleView(getString(R.string.other_options));
				}
				break;
				
				case 12: {
					view = createItemView(getString(R.string.change_password), null, 
						                      R.drawable.icon_set_arrows_right);
				}
				break;
				
				case 13: {
					view = createItemView(getString(R.string.support), null, 
						                      R.drawable.icon_set_arrows_right);
				}
				break;
				
				case 14: {
					view = createItemView(getString(R.string.about), null, 
						                      R.drawable.icon_set_arrows_right);
				}
				break;
				
				case 15: {
					view = createItemView(getString(R.string.news), null, 
						                      R.drawable.icon_set_arrows_right);
				}
				break;
				
				case 16: {
					view = createItemView(getString(R.string.invite_a_friend), null, 
						                      R.drawable.icon_set_arrows_right);
				}
				break;
			}		
			
			return view;
		}		
	}
	
	private AdapterView.OnItemClickListener mSettingsMainListOnItemClickAction = new AdapterView.OnItemClickListener() {

		/** Hex-encoded SHA-1 digest of the input, or null on failure. */
		private String generateHash(String input) {
			String s;
			try {
				MessageDigest messagedigest = MessageDigest.getInstance("SHA-1");
				messagedigest.update(input.getBytes());
				// Signum 1 reads the digest as a positive number, and toString(16) drops leading
				// zeros; a digest whose first byte is 0x0A yields 39 characters, so the loop
				// prepends one "0" to reach 40.
				s = new BigInteger(1, messagedigest.digest()).toString(16);
				while (s.length() < 40)
					s = "0" + s;
			} catch (Exception e) {
				e.printStackTrace();
				s = null;
			}
			return s;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Positions match the adapter rows; a position with no case here, such as a title row,
			// does nothing.
			switch (position) {
			case 2: {
				Intent intent = new Intent(SettingsMainListActivity.this,
						           MyMobileNumberActivity.class);
				// REORDER_TO_FRONT brings an existing instance of the screen forward instead of
				// stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    startActivity(intent);
			}
			break;
			
			/** Top up credit card */
			case 5: {
				// With no payment URL the click is ignored. Otherwise it yields the URL followed
				// by "?u=<user>&systemid=...&card=<card id>", using "card" where the later rows
				// use "cardid".
				if (mSession.getPaymentURL() != null && !"".equals(mSession.getPaymentURL())) {
					StringBuffer url = new StringBuffer(mSession
							.getPaymentURL()).append("?u=").append(
							mSession.getUsername()).append("&systemid=").append(
							"idd1714-1000").append("&card=").append(
							mSession.getCardId());
					// Index -1 goes to the inherited tab selection before each browser page is
					// opened, the same as in the other browser rows.
					setCurrentSelectedTab(-1);
					Intent intent = new Intent(
							SettingsMainListActivity.this,
							BrowserActivity.class);
					// getClass() runs on this anonymous listener, so the extra holds the
					// listener's class name, not the activity's.
					intent.putExtra("activity", getClass().getName());
					intent.putExtra("url", url.toString());
					startActivity(intent);
				}
			}
			break;
			
			/** Promotions */
			case 6: {
				// Fixed address instead of a session value, so there is no empty check and only
				// the username is appended.
				String promotionsURL = "http://m.provider.example/promo.php";
				StringBuffer url = new StringBuffer(promotionsURL).append("?u=").append(mSession.getUsername());
				setCurrentSelectedTab(-1);
				Intent intent = new Intent(
						SettingsMainListActivity.this,
						BrowserActivity.class);
				intent.putExtra("activity", getClass().getName());
				intent.putExtra("url", url.toString());
				startActivity(intent);				
			}
			break;			
			
			/** Purchase virtual number */
			case 10: {
				if (mSession.getDIDUrl() != null && !"".equals(mSession.getDIDUrl())) {
					setCurrentSelectedTab(-1);
					Intent intent = new Intent(
							SettingsMainListActivity.this,
							BrowserActivity.class);
					intent.putExtra("activity", getClass().getName());
					// The DID, support and about rows all build
					// "?u=<user>&systemid=...&cardid=<card id>" on their session URL.
					intent.putExtra("url", new StringBuffer(mSession
							.getDIDUrl()).append("?u=").append(
							mSession.getUsername()).append("&systemid=")
							.append("idd1714-1000").append(
							"&cardid=").append(mSession.getCardId())
							.toString());
					startActivity(intent);
				}
			}
			break;
			
			case 12: {
				Intent intent = new Intent(SettingsMainListActivity.this,
						           ChangePasswordActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
			break;
			
			/** Support */
			case 13: {
				if (mSession.getSupportURL() != null && !"".equals(mSession.getSupportURL())) {
					setCurrentSelectedTab(-1);
					Intent intent = new Intent(
							SettingsMainListActivity.this,
							BrowserActivity.class);
					intent.putExtra("activity", getClass().getName());
					intent.putExtra("url", new StringBuffer(mSession
							.getSupportURL()).append("?u=").append(
							mSession.getUsername()).append("&systemid=")
							.append("idd1714-1000").append(
							"&cardid=").append(mSession.getCardId())
							.toString());
					startActivity(intent);
				}
			}
			break;
			
			/** About */
			case 14: {
				if (mSession.getAboutURL() != null && !"".equals(mSession.getAboutURL())) {
					setCurrentSelectedTab(-1);
					Intent intent = new Intent(
							SettingsMainListActivity.this,
							BrowserActivity.class);
					intent.putExtra("activity", getClass().getName());
					intent.putExtra("url", new StringBuffer(mSession
							.getAboutURL()).append("?u=").append(
							mSession.getUsername()).append("&systemid=")
							.append("idd1714-1000").append(
							"&cardid=").append(mSession.getCardId())
							.toString());
					startActivity(intent);
				}
			}
			break;
			
			/** News */
			case 15: {
				String newsURL = "http://m.provider.example/news.php";
				StringBuffer url = new StringBuffer(newsURL).append("?u=").append(mSession.getUsername());
				setCurrentSelectedTab(-1);
				Intent intent = new Intent(
						SettingsMainListActivity.this,
						BrowserActivity.class);
				intent.putExtra("activity", getClass().getName());
				intent.putExtra("url", url.toString());
				startActivity(intent);		
			}
			break;
			
			/** Send mail */
			case 16: {
				// Html.fromHtml turns the anchor into a link span in the text extra, and the
				// chooser makes the user pick a sending app each time.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/html");
				i.putExtra(Intent.EXTRA_SUBJECT, "I am using IDD1714");
				i.putExtra(Intent.EXTRA_TEXT, Html
						.fromHtml("I'd like to recommend you to download IDD1714 from Android Market or <a href='https://play.google.com/store/apps/details?id=vn.com.renlera.idd1714'>click here</a>."));
	        	SettingsMainListActivity.this
	                    .startActivity(Intent.createChooser(i, "Send mail..."));
			}
			break;
			
			case 17:
				showDialog(8);
				break;
			}
		}
		
	};

	/**
	 * params[0] is the card value sent as "card="; progress dialog 0 is shown while the request
	 * runs.
	 */
	private class CardTopupAsync extends
			AsyncTask<String, Void, CardTopup> {

		@Override
		protected void onPreExecute() {
			showDialog(0);
		}

		@Override
		protected CardTopup doInBackground(String... params) {
			CardTopup cardTopup = new CardTopup();

			List<String> listParameters = new ArrayList<String>(6);
			// Only the first element carries the base URL, script and "u="; joining with "&" gives
			// base+script+"u=alice&p=pw%21&systemid=...&cardid=7&card=123".
			listParameters.add(new StringBuffer(Constants.URL_BASE).append(
					Constants.SCRIPT_TOP_UP).append("u=").append(
					mSession.getUsername()).toString());
			// Only the password is URL-encoded, and the one-argument URLEncoder.encode uses the
			// platform default charset; the other values go in as they are.
			listParameters.add(new StringBuffer("p=").append(URLEncoder.encode(mSession.getPassword()))
					.toString());
			listParameters.add(new StringBuffer("systemid=").append(
					"idd1714-1000").toString());
			listParameters.add(new StringBuffer("cardid=").append(
					mSession.getCardId()).toString());
			listParameters.add(new StringBuffer("card=").append(params[0])
					.toString());

			String query = TextUtils.join("&", listParameters);
			URL url;
			try {
				url = new URL(query);

				/* Get a SAXParser from the SAXParserFactory. */
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();

				/* Get the XMLReader of the SAXParser we created. */
				XMLReader xr = sp.getXMLReader();
				/* Do not resolve external entities in the server response */
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				/* Create a new ContentHandler and apply it to the XML-Reader */
				CardTopupHandler handler = new CardTopupHandler(
						cardTopup);
				xr.setContentHandler(handler);

				/* Parse the xml-data from our URL. */				
				try (InputStream in = ((HttpsURLConnection) url
						.openConnection()).getInputStream()) {
					xr.parse(new InputSource(in));
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				cardTopup.setResultCode(-2);
				cardTopup.setResultMsg("Failed to connect to server. Try again later.");
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				cardTopup.setResultCode(-2);
				cardTopup.setResultMsg("Failed to connect to server. Try again later.");
			} catch (SAXException e) {
				e.printStackTrace();
				cardTopup.setResultCode(-2);
				cardTopup.setResultMsg("Invalid  server response.");
			} catch (IOException e) {
				e.printStackTrace();
				cardTopup.setResultCode(-2);
				cardTopup.setResultMsg("Failed to connect to server. Try again later.");
			}
			// The object handed to the handler is returned, so whatever the handler recorded while
			// parsing is what onPostExecute reads.
			return cardTopup;
		}

		@Override
		protected void onPostExecute(CardTopup result) {
			dismissProgressDialog();
			// The message is toasted whatever the outcome, and only 15001 counts as success; the
			// balance is trimmed because XML text content can carry surrounding whitespace.
			int resultCode = result.getResultCode();
			Toast.makeText(SettingsMainListActivity.this, result.getResultMsg(), Toast.LENGTH_SHORT)
					.show();
			/**
			 * Successful, update the balance
			 */
			if (resultCode == 15001) {
				mSession.setBalance(result.getBalance().trim());
				SettingsMainAdapter adapter = new SettingsMainAdapter();
		        mList.setAdapter(adapter);
			}

		}

	}
	
	/**
	 * Id 4 returns the inherited mDialog instance and every other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case 4: {
				dialog = mDialog;
			}
			break;
			
			default:
				dialog = super.onCreateDialog(id);
			break;
		}	
		
		return dialog;
	}
	
	/**
	 * Public and taking a View, so a layout can bind it through android:onClick. Enable stores 1
	 * and dials "**21*<number>#", so a virtual number of "+84 123" dials "**21*+84123#", and
	 * disable stores 0 and dials "##21#". Uri.encode turns "#" into %23 so it is not read as a URI
	 * fragment, and ACTION_CALL places the call at once, which needs the CALL_PHONE permission.
	 */
	public void onRadioButtonClicked(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    String phoneNumber;
	    // Check which radio button was clicked
	    switch(view.getId()) {
	        case R.id.follow_me_number_enable:
	            if (checked) {
	            	Constants.changeFollowMeSetting(1);
	            	phoneNumber = Uri.encode("**21*"+getDdiNumber(mSession.getDdiNumber())+"#");
	            	startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNumber)));
	    			
	            }
	            break;
	        case R.id.follow_me_number_disable:
	            if (checked) {
	            	Constants.changeFollowMeSetting(0);
	            	phoneNumber = Uri.encode("##21#");
	            	startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNumber)));	    			
	            }
	            break;
	        default: break;
	    }
	}
	
	/**
	 * Stops at the first digit; an empty string gives false.
	 */
	private boolean isContainNumeric(String number) {
		boolean result = false;
		char[] chars = number.toCharArray();
		for (char c : chars) {
			if (Character.isDigit(c)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Keeps only the digits and prefixes "+", so "(84) 123-45" becomes "+8412345" and an input
	 * with no digits gives "+".
	 */
	private String getDdiNumber(String ddiNumber) {
		String result = "";
		char[] chars = ddiNumber.toCharArray();
		for (char c : chars) {
			if (Character.isDigit(c)) {				
				result += Character.toString(c);
			}
		}
		return "+"+result;
	}
}
