/*
 * Shows one row per SMS conversation with its latest message, the contact name or the number
 * prefixed by "+", and the send time. DataLoadAsyn runs initData on a worker thread to fill
 * mLoadedListData, then onPostExecute swaps it into mListData, refreshes the adapter and toggles
 * the empty-list text. A load starts in onCreate, after a confirmed successful delete from the
 * long-press dialog, and on each SMSUpdateBroadcast. Tab buttons are disabled from the start of
 * each load until its onPostExecute. Tapping a row opens SmsMainActivity, and the back area opens
 * SmsSendingActivity.
 */
package vn.com.renlera.idd1714.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vn.com.renlera.idd1714.R;
import vn.com.renlera.idd1714.core.App;
import vn.com.renlera.idd1714.data.SMSReceiver;
import vn.com.renlera.idd1714.data.SMSRecord;
import vn.com.renlera.idd1714.database.DbAdapter;

public class SmsReceiverActivity extends TabsWrapperActivity {
	/**
	 * Keys of each row map; initData writes them, and the adapter and click listeners read them.
	 */
	private static final String MAP_DATA_NAME_NUMBER = "nameNumber";
	private static final String MAP_DATA_SMS_DETAIL = "smsDetail";
	private static final String MAP_DATA_SEND_DATE = "sendDate";
	private static final String MAP_DATA_RECIVER_ID = "reciverId";
	private BaseAdapter mAdapter;
	/**
	 * The list the adapter and listeners read; it is replaced only in onPostExecute, on the UI
	 * thread.
	 */
	private List<Map<String, Object>> mListData;
	/**
	 * Written by initData on the worker thread and read by onPostExecute once the load finishes.
	 */
	private List<Map<String, Object>> mLoadedListData;
	private ListView mListReceiver;
	private TextView mTxtEmptySms;
	/**
	 * Maps a number string to a contact name; getView looks each row's number up here.
	 */
	private Map<String, String> mContacts;
	public static final String FLAG_RECEIVER_SMS_UPDATE = "SMSUpdateBroadcast";
	private SMSUpdateBroadcast mReceiver;
	private AdapterView.OnItemLongClickListener mListItemLongClickAction = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The dialog is built into mDialog first because onCreateDialog(7) returns mDialog.
			createSmsDeleteDialog(mListData.get(position).get(MAP_DATA_RECIVER_ID).toString());
			// drop the cached dialog so the new receiver id is used
			removeDialog(7);
			showDialog(7);
			return true;
		}

	};
	View.OnClickListener mSendSMSAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// create an intent to call SmsSendingActivity
			Intent intent = new Intent(SmsReceiverActivity.this, SmsSendingActivity.class);
			// REORDER_TO_FRONT brings an existing instance of the target activity forward instead
			// of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}

	};
	private AdapterView.OnItemClickListener mListItemClickAction = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(SmsReceiverActivity.this, SmsMainActivity.class);
			Map<String, Object> data = mListData.get(position);
			// The stored id and number are passed as strings, so the map values are converted with
			// toString.
			intent.putExtra("id", data.get(MAP_DATA_RECIVER_ID).toString());
			intent.putExtra("number", data.get(MAP_DATA_NAME_NUMBER).toString());
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.tab_sms);
		setContentView(R.layout.receiver_list_view);
		mListReceiver = (ListView) findViewById(R.id.listReceiver);
		mTxtEmptySms = (TextView)findViewById(R.id.txt_empty_sms);
		mLayoutBack.setVisibility(View.VISIBLE);
		mLayoutBack.setOnClickListener(mSendSMSAction);
		mBtnBack.setBackgroundResource(R.drawable.keypad_sms);
		mBtnBack.setOnClickListener(mSendSMSAction);
		mListReceiver.setOnItemClickListener(mListItemClickAction);
		mListReceiver.setOnItemLongClickListener(mListItemLongClickAction);
		// init adapter for views
		mAdapter = new ReceiverListAdapter();
		// Set before the load starts, so the map exists by the time the first load calls getView.
		mContacts = getContactInfo();
		
		DataLoadAsyn dla = new DataLoadAsyn();
		dla.execute();
		
		// The receiver is registered once here and unregistered in onDestroy.
		if (mReceiver == null) {
			mReceiver = new SMSUpdateBroadcast();
			IntentFilter filter = new IntentFilter(FLAG_RECEIVER_SMS_UPDATE);
			registerReceiver(mReceiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks tab 1 as selected each time this activity comes to the front.
		setCurrentSelectedTab(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the field after unregistering keeps a second onDestroy path from unregistering
		// again.
		if(mReceiver != null){
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	private void createSmsDeleteDialog(final String receiverId){
		mDialog = new AlertDialog.Builder(this).setMessage(
				"Delete conversation and all its content?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				DbAdapter dbAdapter = App.getDbAdapter();
				if (!dbAdapter.isOpen()) {
					dbAdapter.open();
				}
				// The connection is closed after the delete, and the list reloads only when the
				// delete reports success, so a failed delete leaves the rows as they are.
				boolean deleteSuccess = dbAdapter.deleteSMSReceiver(receiverId);
				dbAdapter.close();
				if (deleteSuccess) {
					DataLoadAsyn dla = new DataLoadAsyn();
					dla.execute();
				}
			}
		}).setNegativeButton("No", null).create();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Returns the dialog that createSmsDeleteDialog built most recently.
		case 7:
			dialog = mDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	private void initData() {
		// A fresh list is built each load instead of clearing the old one, so the list on screen
		// keeps its rows while this one fills; onPostExecute puts it on screen.
		List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
		DbAdapter dbAdapter = App.getDbAdapter();
		if (!dbAdapter.isOpen()) {
			dbAdapter.open();
		}
		SMSReceiver receivers[] = dbAdapter.getSMSReceiverRecords();
		for (int i = 0; i < receivers.length; i++) {
			// check if the database is closed, reopen it
			if (!dbAdapter.isOpen()) {
				dbAdapter.open();
			}
			Map<String, Object> map = new HashMap<String, Object>();
			SMSRecord smsRecord = dbAdapter.getLastestSMS(receivers[i].getId());
			// A receiver with no latest SMS gets no row, so the list can be shorter than the
			// receivers array.
			if(smsRecord != null){
				map.put(MAP_DATA_SMS_DETAIL, smsRecord.getContent());
				map.put(MAP_DATA_NAME_NUMBER, receivers[i].getNumber());
				map.put(MAP_DATA_RECIVER_ID, receivers[i].getId());
				Calendar calendar = Calendar.getInstance();
				// Send time is stored as a string of epoch milliseconds; a non-numeric value makes
				// parseLong throw NumberFormatException and ends the load.
				calendar.setTimeInMillis(Long.parseLong(smsRecord.getSendTime()));
				// Pattern gives the day without a leading zero, a short month name, a comma, a
				// four-digit year and 24-hour time.
				SimpleDateFormat sdf = new SimpleDateFormat("d MMM,yyyy HH:mm");
				map.put(MAP_DATA_SEND_DATE, sdf.format(calendar.getTime()));
				listData.add(map);
			}
		}
		dbAdapter.close();
		// Assigned only after the loop completes, so onPostExecute never sees a half-built list.
		mLoadedListData = listData;
	}

	private class ReceiverListAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflates only when there is no recycled view; recycled views still hold old
				// text, so every field is set below.
				convertView = getLayoutInflater().inflate(R.layout.receiver_list_view_item, null);
			}
			TextView nameNumber = (TextView) convertView.findViewById(R.id.txtNameNumber);
			TextView sendDate = (TextView) convertView.findViewById(R.id.txtSendDate);
			TextView smsDetail = (TextView) convertView.findViewById(R.id.txtSmsDetail);
			// init details
			String name = mContacts.get(mListData.get(position).get(MAP_DATA_NAME_NUMBER).toString());
			if (name != null) {
				nameNumber.setText(name);
			} else {
				nameNumber.setText("+" + mListData.get(position).get(MAP_DATA_NAME_NUMBER).toString());
			}
			sendDate.setText(mListData.get(position).get(MAP_DATA_SEND_DATE).toString());
			smsDetail.setText(mListData.get(position).get(MAP_DATA_SMS_DETAIL).toString());
			return convertView;
		}

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, not receiver ids; the listeners read the receiver id from the
			// row map.
			return position;
		}

	}
	
	private class SMSUpdateBroadcast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the update action triggers a reload, so the list is rebuilt from the database.
			if(FLAG_RECEIVER_SMS_UPDATE.equals(intent.getAction())){
				DataLoadAsyn dla = new DataLoadAsyn();
				dla.execute();
			}
		}
		
	}
	
	private class DataLoadAsyn extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Tabs are disabled while the load runs; onPostExecute re-enables them as its last
			// step.
			disableTabButton();
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread and builds a new list, which onPostExecute swaps in for
			// mListData before it calls notifyDataSetChanged.
			initData();  
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mListData = mLoadedListData;
			mAdapter.notifyDataSetChanged();
			// Setting the adapter again rebinds the list to the new mListData.
			mListReceiver.setAdapter(mAdapter);
			//check data to see if any sms exists
			if(mListData.isEmpty()){
				// The empty text shows when no receiver had a latest message.
				mTxtEmptySms.setVisibility(View.VISIBLE);
			}else{
				mTxtEmptySms.setVisibility(View.GONE);
			}
			enableTabButton();
		}
	}

}
