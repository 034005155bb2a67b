/*
 * Runs as a bound service that polls SMS delivery status and fetches the account balance. onCreate
 * starts a Timer that runs SmsdlrTask at once and then every five minutes. Each pass reads the
 * stored SMS records, asks the server about each one whose result code is not "1", saves the
 * answers and sends an ordered "sms" broadcast. Through the ICCallService binder, clients can stop
 * or restart polling and request the balance on a background thread, which updates the Session and
 * broadcasts "balance". Credentials come from the app Session, and each request is an HTTPS GET
 * whose XML reply a SAX handler parses into a result object.
 */
package vn.com.renlera.idd1714.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import vn.com.renlera.idd1714.core.App;
import vn.com.renlera.idd1714.core.Constants;
import vn.com.renlera.idd1714.core.Session;
import vn.com.renlera.idd1714.data.SMSRecord;
import vn.com.renlera.idd1714.database.DbAdapter;
import vn.com.renlera.idd1714.sax.BalanceHandler;
import vn.com.renlera.idd1714.sax.SmsdlrHandler;
import vn.com.renlera.idd1714.sax.data.Balance;
import vn.com.renlera.idd1714.sax.data.Smsdlr;

public class CCallService extends Service {

	protected static final String TAG = "CCallService";

	/**
	 * Action strings and extra keys that activities use to receive the balance and SMS broadcasts
	 * sent below.
	 */
	public static final String RECEIVER_ACTION_BALANCE = "balance";
	public static final String INTENT_PARAM_BALANCE = "balance";
	public static final String INTENT_PARAM_EXPIRY_DATE = "expiry_date";

	public static final String RECEIVER_ACTION_SMS = "sms";
	public static final String INTENT_PARAM_SMS = "sms";

	// request information every 5 minutes
	private static final long SMSDLR_REQUEST_TIME = 5 * 60 * 1000;

	private Session mSession;
	private Timer mTimer;
	private SmsdlrTask mSmsUpdateThr;
	
	/**
	 * When this is true, requestBalance returns without starting a thread. It is volatile so
	 * binder threads see the value that the worker thread clears.
	 */
	private volatile boolean mThrRunning = false;
	
	@Override
	public void onCreate() {

		App app = (App) getApplication();
		mSession = app.getSession();
		mTimer = new Timer();
		mSmsUpdateThr = new SmsdlrTask();
		// A delay of 0 runs the first poll immediately, and the period is 5 * 60 * 1000 = 300000
		// ms.
		mTimer.schedule(mSmsUpdateThr, 0, SMSDLR_REQUEST_TIME);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cancels the task and the Timer; purge removes cancelled tasks from the Timer's queue.
		mSmsUpdateThr.cancel();
		mSmsUpdateThr = null;
		mTimer.cancel();
		mTimer.purge();
		mTimer = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new stub, but every stub works on this service's shared timer, task and
		// session fields.
		return new CCallServiceImpl();
	}

	private class CCallServiceImpl extends ICCallService.Stub {

		@Override
		public void startSmsdlrTimer() throws RemoteException {
			restartSmsdlrTimer();
		}

		@Override
		public void stopSmsdlrTimer() throws RemoteException {
			// Cancels only the task and leaves the Timer in place; startSmsdlrTimer and
			// restartSmsdlrTimer replace both.
			mSmsUpdateThr.cancel();
		}

		@Override
		public void restartSmsdlrTimer() throws RemoteException {
			
			// A cancelled TimerTask cannot be scheduled again, so both a new Timer and a new
			// SmsdlrTask are created. The period here is 1*60*1000 = 60000 ms, one minute, not the
			// five minutes used in onCreate.
			mSmsUpdateThr.cancel();
			mSmsUpdateThr = null;
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
			
			mTimer = new Timer();
			mSmsUpdateThr = new SmsdlrTask();
			mTimer.schedule(mSmsUpdateThr, 0, 1*60*1000);
		}

		@Override
		public void requestBalance() throws RemoteException {
			
			if(mThrRunning == false){
				
				mThrRunning = true;
				
				Thread t  = new Thread(){
					@Override
					public void run() {

						Balance info = new Balance();

						List<String> list = new ArrayList<String>(6);
						list.add(Constants.URL_BASE
								+ Constants.SCRIPT_CHECK_BALANCE2 + "u="
								+ mSession.getUsername());
						// Only the password is URL-encoded, using the platform default charset;
						// the other values go in unencoded.
						list.add("p=" + URLEncoder.encode(mSession.getPassword()));
						list.add("systemid=idd1714-1000");
						list.add("cardid=" + mSession.getCardId());
						list.add("n=" + mSession.getCallerNumber());

						String params = TextUtils.join("&", list);

						try {
							URL url = new URL(params);

							SAXParserFactory spf = SAXParserFactory
									.newInstance();

							SAXParser sp = spf.newSAXParser();

							XMLReader xr = sp.getXMLReader();

							BalanceHandler handler = new BalanceHandler(info);

							xr.setContentHandler(handler);

							HttpsURLConnection connection = (HttpsURLConnection) url
									.openConnection();

							try (InputStream in = connection.getInputStream()) {
								xr.parse(new InputSource(in));
							}
						}
						catch (MalformedURLException e1) {
							e1.printStackTrace();
							info.setResultCode(Balance.RESULT_CONNECTION_ERROR);
							info.setResultMsg("Failed to connect to server. Try again later.");
						}
						catch (ParserConfigurationException e1) {
							e1.printStackTrace();
							info.setResultCode(Balance.RESULT_CONNECTION_ERROR);
							info.setResultMsg("Failed to connect to server. Try again later.");
						}
						catch (SAXException e1) {
							e1.printStackTrace();
							info.setResultCode(Balance.RESULT_CONNECTION_ERROR);
							info.setResultMsg("Invalid  server response.");
						}
						catch (IOException e1) {
							e1.printStackTrace();
							info.setResultCode(Balance.RESULT_CONNECTION_ERROR);
							info.setResultMsg("Failed to connect to server. Try again later.");
						}

						// Only a successful reply updates the Session and notifies receivers with
						// the balance and expiry date.
						if (info.getResultCode() == Balance.RESULT_CODE_BALANCE_REQUEST_SUCCESSFUL) {

							Log.v(TAG,
									"Send balance value : "
											+ info.getBalance());
							Log.v(TAG, "Expiry Date: "
									+ info.getExpiryDate());
							mSession.setBalance(info.getBalance());
							mSession.setDdiNumber(info.getDdiNumber());
							mSession.setDdiExpiryDate(info
									.getDdiExpiryDate());
							mSession.setExpiryDate(info.getExpiryDate());

							Intent intent = new Intent(
									RECEIVER_ACTION_BALANCE);
							intent.putExtra(INTENT_PARAM_BALANCE,
									info.getBalance());
							intent.putExtra(INTENT_PARAM_EXPIRY_DATE,
									info.getExpiryDate());
							sendBroadcast(intent);
						}
						
						// Cleared once the fetch completes, so the next requestBalance can start a
						// new thread.
						mThrRunning = false;
					}
				};
				
				t.start();
				

			}
		}
	}

	/**
	 * Runs on the Timer's own thread, so its network calls do not block the main thread.
	 */
	private class SmsdlrTask extends TimerTask {

		@Override
		public void run() {
			Smsdlr smsdlr;
			SMSRecord[] records;

			DbAdapter dbAdapter = App.getDbAdapter();
			try {

				dbAdapter.open();
				records = dbAdapter.getAllSMSRecords(null);

				if (records != null) {
					for (int i = 0; i < records.length; i++) {
						// Records whose result code is already "1" are skipped, so only pending
						// messages are queried again.
						if (!"1".equals(records[i]
								.getResultCode())) {
							smsdlr = requestSmsdlr(records[i].getSmsId());
							if (smsdlr.getResultCode() == Smsdlr.RESULT_CODE_DELIVERY_REQUEST_SUCCESSFUL) {
								
								// Status is treated as bit flags: if the delivery-success bit is
								// set, the record gets that code and "Delivered"; otherwise it
								// stores the raw status and the server's message.
								if((smsdlr.getStatus() & Smsdlr.STATUS_CODE_DELIVERY_SUCCESS) != 0){
									records[i].setResultCode(String.valueOf(Smsdlr.STATUS_CODE_DELIVERY_SUCCESS));
									records[i].setResultMsg("Delivered");
								}
								else{
									records[i].setResultCode(String.valueOf(smsdlr.getStatus()));
									records[i].setResultMsg(smsdlr.getStatusMsg());
								}
								
								// Only records with a successful reply are written back; the rest
								// keep their old status until a later pass.
								dbAdapter.updateSMSRecord(records[i]);
							}
						}
					}

					// update UI
					Intent intent = new Intent(RECEIVER_ACTION_SMS);
					// Sent after every pass that found a record array, even when nothing changed.
					intent.putExtra(INTENT_PARAM_SMS, 0);
					sendOrderedBroadcast(intent, null);

				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (dbAdapter != null) {
					dbAdapter.close();
				}
			}
		}

		/**
		 * Builds the delivery-report URL for one SMS id and parses the reply into a new Smsdlr. It
		 * returns null if the URL or parser cannot be created; otherwise it returns the Smsdlr as
		 * far as parsing filled it.
		 */
		private Smsdlr requestSmsdlr(String smsId) {
			Smsdlr smsdlr = null;

			List<String> list = new ArrayList<String>(6);
			list.add(Constants.URL_BASE + Constants.SCRIPT_SMS_DLR + "u="
					+ mSession.getUsername());
			list.add("p=" + URLEncoder.encode(mSession.getPassword()));
			list.add("smsid=" + smsId);
			list.add("systemid=idd1714-1000");
			list.add("cardid=" + mSession.getCardId());

			String params = TextUtils.join("&", list);

			try {
				URL url = new URL(params);

				SAXParserFactory spf = SAXParserFactory.newInstance();

				SAXParser sp = spf.newSAXParser();

				XMLReader xr = sp.getXMLReader();

				smsdlr = new Smsdlr();
				SmsdlrHandler handler = new SmsdlrHandler(smsdlr);

				xr.setContentHandler(handler);

				HttpsURLConnection connection = (HttpsURLConnection) url
						.openConnection();

				try (InputStream in = connection.getInputStream()) {
					xr.parse(new InputSource(in));
				}
			}
			catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			}
			catch (SAXException e1) {
				e1.printStackTrace();
			}
			catch (IOException e1) {
				e1.printStackTrace();
			}

			return smsdlr;
		}

	}

}
