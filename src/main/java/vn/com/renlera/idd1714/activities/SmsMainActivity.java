/*
 * Shows the stored SMS thread for one destination number, sends new messages through a web request
 * and deletes stored messages on long press. onResume reads the number and receiver id from the
 * latest intent, loads that receiver's SMSRecord rows into mListData, registers for the service's
 * SMS broadcast and binds CCallService; onPause releases the binding and the receiver, so the two
 * must stay paired. Sending runs SendSMSAsyncTask, which parses the server's XML reply into an
 * Sms, stores successful sends, broadcasts FLAG_RECEIVER_SMS_UPDATE and reloads the list. Back
 * navigation brings SmsReceiverActivity forward and finishes this screen.
 */
package vn.com.renlera.idd1714.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import vn.com.renlera.idd1714.data.SMSReceiver;
import vn.com.renlera.idd1714.data.SMSRecord;
import vn.com.renlera.idd1714.database.DbAdapter;
import vn.com.renlera.idd1714.sax.SmsHandler;
import vn.com.renlera.idd1714.sax.data.Sms;
import vn.com.renlera.idd1714.service.CCallService;
import vn.com.renlera.idd1714.service.ICCallService;

public class SmsMainActivity extends TabsWrapperActivity {
	
	private static final String TAG = "SmsMainActivity";
	
	/**
	 * Intent whose 'number' and 'id' extras choose the thread that onResume loads.
	 */
	private Intent mIntent;
	
	private ListView mTalkListView;
	
	private EditText mSendDetail;
	
	private String mDestNumber;
	private String mReceiverId;
	
	/**
	 * Contact names keyed by phone number, refreshed on every resume and used here only to title
	 * the screen.
	 */
	private Map<String, String> mContacts;
	
	private TextView mTxtDetailLength;

	/**
	 * Created by the first load that returns records and reused afterwards; it holds mListData
	 * itself, so edits to that list are what the rows show.
	 */
	private BaseAdapter mAdapter;
	private ArrayList<DetailEntity> mListData;
	
	/**
	 * Khởi tạo.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sms_main);
		
		mTalkListView = (ListView) findViewById(R.id.smsList);
		
		mListData = new ArrayList<DetailEntity>();
		
		mSendDetail = (EditText) findViewById(R.id.editSmsDetail);
		mSendDetail.addTextChangedListener(mWatcher);
		mTxtDetailLength = (TextView) findViewById(R.id.txtDetailLength);
		
		//Khởi tạo các control
        mLayoutBack.setVisibility(View.VISIBLE);
		mLayoutBack.setOnClickListener(mBackAction);
		mBtnBack.setOnClickListener(mBackAction);
		
		mIntent = getIntent();
		
	}
	
	/**
	 * Bắt sự kiện back.
	 */
	private View.OnClickListener mBackAction = new View.OnClickListener() {
		public void onClick(View v) {
			Intent it = new Intent(SmsMainActivity.this, SmsReceiverActivity.class);
			// FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running SmsReceiverActivity to the
			// front instead of stacking another one; onBackPressed does the same.
			it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(it);
			finish();
		}
	};
	
	/**
	 * Tạo dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		
        // Id 11 returns the delete dialog that TalkItemListLongClickAction stored in mDialog just
        // before calling showDialog(11); other ids, such as the 0 used while sending, go to the
        // superclass.
        switch (id) {
        case 11:
        	dialog = mDialog;
        	break;
        default:
        	dialog = super.onCreateDialog(id);
        	break;
        }
        
        return dialog;
        
	}

	/**
	 * position is the row index captured when the row was built, used both to find the record id
	 * and to remove the list entry.
	 */
	private Dialog createDeleteSMSDialog(final int position) {

		return new AlertDialog.Builder(this)
		.setMessage("Delete message?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Xóa bản ghi trong SMS table
				DbAdapter dbAdapter = App.getDbAdapter();
				try {					
			
					// The shared adapter from App may already be open, so it is opened only when
					// needed; it is closed on both the success and the exception path.
					if(!dbAdapter.isOpen()) {
						dbAdapter.open();
					}
					
					DetailEntity entity = mListData.get(position);
					
					// The row leaves the list only when the database delete reports success.
					if(dbAdapter.deleteSMSRecord(entity.getId())) {
						mListData.remove(position);
						mAdapter.notifyDataSetChanged();
						// setAdapter is called again because DetailAdapter discards observer
						// registration, so notifyDataSetChanged alone refreshes nothing.
						mTalkListView.setAdapter(mAdapter);
					}
					dbAdapter.close();
					
				} catch (Exception e) {
					dbAdapter.close();
				}				
				
				//Báo cho SMS tabcontent cập nhật
				Intent intent = new Intent(SmsReceiverActivity.FLAG_RECEIVER_SMS_UPDATE);
				// Sent whether or not the delete succeeded, so the receiver list refreshes in any
				// case.
				sendBroadcast(intent);
				
			}
			
		})
		.setNegativeButton("No", null)
		.create();
	}
	
	@Override
	public void onBackPressed() {
		Intent it = new Intent(this, SmsReceiverActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(it);
		finish();
	}
		
	@Override
	protected void onResume() {
		
		super.onResume();
		
		setCurrentSelectedTab(1);
		
		Intent it = mIntent;
		
		mContacts = getContactInfo();
		
		// Without a 'number' extra nothing is loaded and the title is left unchanged, but the
		// receiver and service are still set up below.
		if(it != null && it.getStringExtra("number") != null) {
			
			mDestNumber = it.getStringExtra("number");
			mReceiverId = it.getStringExtra("id");
			
			String contactName = mContacts.get(mDestNumber);
			
			if(contactName != null) {
				setTitle(contactName);
			} else {
				// A number with no matching contact name is shown as '+' followed by the number.
				setTitle("+" + mDestNumber);
			}
		
			updateListContent();
			
		}
		
		//Đăng ký receiver
		IntentFilter filter = new IntentFilter(CCallService.RECEIVER_ACTION_SMS);
		registerReceiver(mSmsReceiver, filter);
		
		//Connect tới service
		Intent it1 = new Intent(this, CCallService.class);
		// Flag 0 binds only to a service that is already running, without creating it; once
		// connected, mConn starts the service's timer.
		bindService(it1, mConn, 0);
		
		
	}
	

	/**
	 * Unbind service và unregister receiver
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		//Unbind service
		unbindService(mConn);
		unregisterReceiver(mSmsReceiver);
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only stored here; the onResume that follows reads the new extras from it.
		mIntent = intent;
	}
	
	/**
	 * Thực hiện cập nhật nội dung sms
	 */
	private synchronized void updateListContent() {
		
		//Xóa bỏ mListData hiện thời
		mListData.clear();
		
		// Synchronized because onResume, SendSMSAsyncTask's completion and mSmsReceiver all call
		// it; mListData is cleared first so each call rebuilds the thread from the database.
		DbAdapter dbAdapter = App.getDbAdapter();
		
		dbAdapter.open();
		SMSRecord[] records = dbAdapter.getAllSMSRecords(mReceiverId);
		
		if(records != null) {
			for(int i = 0; i < records.length; i++) {
				
				// Each record becomes an entity whose name field shows the send result message and
				// whose time is the stored send time parsed as a long; Long.parseLong throws
				// NumberFormatException if that text is not a number, and every row uses the
				// list_say_me_item layout.
				DetailEntity detailEntity = new DetailEntity(records[i].getResultMsg(),
						Long.parseLong(records[i].getSendTime()),
						records[i].getContent(), R.layout.list_say_me_item, records[i].getId());
				
				mListData.add(detailEntity);
				
			}
			
			if(mAdapter == null) {
				mAdapter = new DetailAdapter(this, mListData);
				mTalkListView.setAdapter(mAdapter);
			} else {
				
				//Lưu lại vị trí của list
				int firstItem = mTalkListView.getFirstVisiblePosition();
				
				// The first visible row is saved before setAdapter resets the scroll and restored
				// only when it is above 0 and within the new count; with row 5 visible and 8 rows
				// loaded, the list returns to row 5.
				mAdapter.notifyDataSetChanged();
				mTalkListView.setAdapter(mAdapter);
				
				//Quay về vị trí cũ
				if(firstItem > 0 && firstItem <= mTalkListView.getCount()) {
					
					mTalkListView.setSelection(firstItem);
				}
			}
			
		}

		// Closed even when no records came back, since it was opened unconditionally at the start.
		dbAdapter.close();
		
	}
	
	//Xử lý --------------------------------------------------------------------------------------------------------------------
	// các sự kiện ------------------------------------------------------------------------------------------------------------
	public void btnSendSms_onClick(View v) {
		
		//Nếu ko có contents
		if(mSendDetail.getText().length() == 0) {
			// An empty message is refused with a toast and no request is made.
			Toast.makeText(this, "Please input message.", Toast.LENGTH_LONG).show();
		} else {
			SendSMSAsyncTask task = new SendSMSAsyncTask();
			// The text at click time is handed to the task and becomes the msg parameter.
			task.execute(mSendDetail.getText().toString());
		}
		
	}
	
	private ServiceConnection mConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			//Dừng timer service
			try {
				// The timer started in onServiceConnected is stopped before the inherited mService
				// handle is dropped; a RemoteException is only printed.
				mService.stopSmsdlrTimer();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// Converts the binder into the ICCallService interface before starting its timer.
			mService = ICCallService.Stub.asInterface(service);
			
			//Start timer
			try {
				mService.startSmsdlrTimer();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		}
		
	};
	
	/**
	 * Receiver bắt dự liệu sau khi sms nhận
	 */
	private BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Only the service's SMS action reloads the list, matching the filter registered in
			// onResume.
			if(intent.getAction().equals(CCallService.RECEIVER_ACTION_SMS)) {
				//update dữ liệu
				updateListContent();
				Log.v(TAG, "SMS receiver --- update list content");
			}
			
		}
	};
	
	private TextWatcher mWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			String msg = s.toString();
			// calculateLength gives the number of messages needed at index 0 and the code units
			// left in the last message at index 2; 10 characters of 7-bit text give 1 and 150,
			// shown as 150(1).
			int len[] = SmsMessage.calculateLength(msg, false);
			mTxtDetailLength.setText(len[2] + "(" + len[0] + ")");
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	//adapter --------------------------------------------------------------------------------------------------------------------
	private class DetailAdapter extends BaseAdapter {

        private Context ctx;
        private ArrayList<DetailEntity> coll;

        public DetailAdapter(Context ctx, ArrayList<DetailEntity> coll) {
            this.ctx = ctx;
            this.coll = coll;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	
            // A fresh LinearLayout is built and inflated with the entity's own layout on every
            // call; convertView is ignored.
            DetailEntity tempEntity = coll.get(position);
            int itemLayout = tempEntity.getLayoutID();

            LinearLayout linearLayout = new LinearLayout(ctx);
            LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(itemLayout, linearLayout, true);

            TextView tvName = (TextView) linearLayout.findViewById(R.id.messagedetail_row_name);
            tvName.setText(tempEntity.getName());
            
            TextView tvDate = (TextView) linearLayout.findViewById(R.id.messagedetail_row_date);
            tvDate.setText(tempEntity.getDate());
           
            TextView tvText = (TextView) linearLayout.findViewById(R.id.messagedetail_row_text);
            tvText.setText(tempEntity.getText());
            
            // The listener carries this row's position so the delete dialog removes the matching
            // entry.
            linearLayout.setOnLongClickListener(new TalkItemListLongClickAction(position));
            
            return linearLayout;
        }

        public boolean areAllItemsEnabled() {
                return false;
        }

        /**
         * Rows are disabled for ordinary clicks; only the long-press listener set on each view
         * reacts.
         */
        public boolean isEnabled(int position) {
                return false;
        }

        public int getCount() {
                return coll.size();
        }

        public Object getItem(int position) {
                return coll.get(position);
        }

        public long getItemId(int position) {
                return position;
        }

        /**
         * Each position is its own view type, and the type count equals the item count with a
         * minimum of 1, so no row is offered a view of another row's type.
         */
        public int getItemViewType(int position) {
                return position;
        }

        public int getViewTypeCount() {
                return coll.size() > 0 ? coll.size() : 1;
        }

        public boolean hasStableIds() {
                return false;
        }

        /**
         * Reports non-empty even when there are no entries.
         */
        public boolean isEmpty() {
                return false;
        }

		/**
		 * Observers are discarded, so notifyDataSetChanged does not reach the ListView; callers
		 * call setAdapter again afterwards.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
				
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
				
		}
	}
		
	/**
	 * Thực hiện việc gửi sms.
	 */
	private class SendSMSAsyncTask extends AsyncTask<String, Void, Sms> {
		
		/**
		 * Hiển thị dialog tiến hành gửi sms
		 */
		@Override
		protected void onPreExecute() {
			
			// Dialog id 0 is not handled by this class's onCreateDialog and goes to the
			// superclass; onPostExecute calls dismissProgressDialog first.
			showDialog(0);
			
		}

		/**
		 * Gửi sms và nhận kết quả trả về từ server
		 */
		@Override
		protected Sms doInBackground(String... params) {
			
			Sms response = new Sms();
			
			List<String> listParameters = new ArrayList<String>(6);
			
			// The first element carries the base URL and script together with the u parameter, so
			// joining everything with '&' yields base, script, then
			// u=…&p=…&from=…&systemid=…&cardid=…&to=…&msg=…; every value except systemid and the
			// card id is URL-encoded.
			listParameters.add(Constants.URL_BASE + Constants.SCRIPT_SMS + "u=" + 
					URLEncoder.encode(mSession.getUsername()));
			listParameters.add("p=" + URLEncoder.encode(mSession.getPassword()));
			listParameters.add("from=" + URLEncoder.encode(mSession.getUsername()));
			listParameters.add("systemid=idd1714-1000");
			listParameters.add("cardid=" + mSession.getCardId());
			
			listParameters.add("to=" + URLEncoder.encode(mDestNumber));
			listParameters.add("msg=" + URLEncoder.encode(params[0]));
						
			String query = TextUtils.join("&", listParameters);
						
			try {
								
				URL url = new URL(query);
				
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				
				//Không xử lý external entity trong phản hồi XML
				try {
					// External general and parameter entities are switched off before parsing; if
					// the parser rejects a feature, the error is printed and parsing goes ahead.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					e.printStackTrace();
				}
				
				//first, create a handler object
				SmsHandler handler = new SmsHandler(response);
				//then, let the SAX XML Parser to handle the incoming XML.
				xr.setContentHandler(handler);
				
				// The cast requires URL_BASE to be an https address; SmsHandler fills response
				// while the stream is parsed, and try-with-resources closes the stream afterwards.
				HttpsURLConnection httpUrlConnection = (HttpsURLConnection) url.openConnection();
				
				try (InputStream in = httpUrlConnection.getInputStream()) {
					InputSource is = new InputSource(in);
					xr.parse(is);
				}
				
			} catch (MalformedURLException e) {
				
				e.printStackTrace();
				
				// Each failure branch sets RESULT_CONNECTION_ERROR with a message that
				// onPostExecute later shows in the toast.
				response.setResultCode(Sms.RESULT_CONNECTION_ERROR);
				response.setResultMsg("Wrong number or password.");
				
			} catch (ParserConfigurationException e) {
				
				e.printStackTrace();
				
				response.setResultCode(Sms.RESULT_CONNECTION_ERROR);
				response.setResultMsg("Invalid  server response.");
				
			} catch (SAXException e) {
				
				e.printStackTrace();
				
				response.setResultCode(Sms.RESULT_CONNECTION_ERROR);
				response.setResultMsg("Invalid  server response.");
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
				response.setResultCode(Sms.RESULT_CONNECTION_ERROR);
				response.setResultMsg("Failed to connect to server. Try again later.");
				
			}
			
			return response;
			
		}
		
		@Override
		protected void onPostExecute(Sms result) {
			
			dismissProgressDialog();

			//Nếu thành công thì lưu vào databse.
			if(result.getResultCode() == Sms.RESULT_CODE_SMS_SUCCESS) {
				
				DbAdapter dbAdapter = App.getDbAdapter();
				
				if(!dbAdapter.isOpen()) {
					dbAdapter.open();
				}
				
				//Đối tượng cần gửi tin cho nó
				SMSReceiver sr = new SMSReceiver();
				// A new receiver row is inserted for every successful send, with an empty contact
				// id and the destination number.
				sr.setContactId("");
				sr.setNumber(mDestNumber);
				
				//Insert vào database
				long pk = dbAdapter.insertSMSReceiver(sr);
				
				// -1 is taken as a failed insert, in which case no message record is stored.
				if(pk != -1L) {
					
					String receiverId = String.valueOf(pk);
					SMSRecord smsRecord = new SMSRecord();
					// The stored content is read from the edit box here, before the box is cleared
					// below.
					smsRecord.setContent(mSendDetail.getText().toString());
					smsRecord.setReceiverId(receiverId);
					smsRecord.setResultCode(String.valueOf(result.getResultCode()));
					smsRecord.setResultMsg(result.getResultMsg());
					smsRecord.setSmsId(result.getSmsId());
					
					//Lưu thời gian gửi tin
					smsRecord.setSendTime(System.currentTimeMillis());
					
					//Insert vào database
					dbAdapter.insertSMSRecord(smsRecord);
					
				}

				dbAdapter.close();
				
				//Báo cho SMS tabcontent cập nhật
				Intent intent = new Intent(SmsReceiverActivity.FLAG_RECEIVER_SMS_UPDATE);
				sendBroadcast(intent);
				
				// The box is cleared only on success, so the text of a failed message stays for
				// another try.
				mSendDetail.setText("");
			} 
			
			// Runs for every result, then scrolls to the end so the newest message is visible.
			updateListContent();
			mTalkListView.setSelectionFromTop(mTalkListView.getCount(), 0);			

			// Shows either the server's message or the one set by a failure branch.
			Toast.makeText(SmsMainActivity.this, result.getResultMsg(), Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Bắt sự kiện item talk item long click
	 */
	private class TalkItemListLongClickAction implements View.OnLongClickListener {

		/**
		 * Row index captured when getView built the row.
		 */
		private int position;
		
		public TalkItemListLongClickAction(int position) {
			this.position = position;
		}
		
		@Override
		public boolean onLongClick(View v) {
			
			// removeDialog discards the cached dialog 11 so onCreateDialog runs again and returns
			// the dialog just built for this position.
			removeDialog(11);
			mDialog = createDeleteSMSDialog(position);
			showDialog(11);
			
			return true;
		}
		
	}

}
