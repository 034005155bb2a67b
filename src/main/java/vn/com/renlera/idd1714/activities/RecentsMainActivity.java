/*
 * Lists the current session user's recent call records and lets the user redial one, delete one,
 * or clear them all. Each onResume starts a DataLoadAsyn task that reads the records and a
 * number-to-name map off the UI thread. The task then stores them in mRecentcalls and mContacts
 * and builds a fresh RecentsAdapter, which reads those fields directly. Tapping a row opens a
 * two-item dialog: the first item opens KeypadActivity with the call's number and finishes this
 * activity, and the second deletes that record and reloads the array. The clear-all control is
 * wired only when records exist, and it asks for confirmation first.
 */
package vn.com.renlera.idd1714.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import vn.com.renlera.idd1714.R;
import vn.com.renlera.idd1714.core.App;
import vn.com.renlera.idd1714.data.RecentCall;
import vn.com.renlera.idd1714.database.DbAdapter;

public class RecentsMainActivity extends TabsWrapperActivity{

	/**
	 * A new RecentsAdapter replaces this after every completed load; both delete paths call
	 * notifyDataSetChanged on it after swapping mRecentcalls.
	 */
	private BaseAdapter mAdapter;
	
	private ListView mListRecents;
	private RecentCall[] mRecentcalls;
	/**
	 * Maps a destination number to a contact name; getView falls back to the number itself when
	 * there is no entry.
	 */
	private Map<String, String> mContacts;
	
	AdapterView.OnItemClickListener mItemClickAction = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long id) {
			// showDialog caches the dialog that onCreateDialog returns for each id, so the old one
			// is removed first; otherwise the dialog built for the previously tapped position
			// would be shown again.
			removeDialog(3);
			mDialog = new AlertDialog.Builder(RecentsMainActivity.this)
				.setItems(R.array.recentOperation, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
							case 0:
								// REORDER_TO_FRONT brings an existing KeypadActivity forward
								// rather than stacking a new one.
								setCurrentSelectedTab(0);
								
								Intent intent = new Intent(getApplicationContext(), KeypadActivity.class);
								
								intent.putExtra(KeypadActivity.EXTRA_PHONE_NUMBER, mRecentcalls[position].getDestinationNumber());
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								
								startActivity(intent);
								
								finish();
								
								break;
							case 1:
								DbAdapter dbAdapter = App.getDbAdapter();
								if(!dbAdapter.isOpen()){
									dbAdapter.open();
								}
								
								// The array is reloaded only when the delete succeeds, so a failed
								// delete leaves the displayed rows unchanged.
								if(dbAdapter.deleteRecent(mRecentcalls[position].getId())){
									mRecentcalls = dbAdapter.getRecentRecords(mSession.getUsername());
									
									mAdapter.notifyDataSetChanged();
								}
								
								dbAdapter.close();
								
								// Hides the clear-all control once the last record is gone, the
								// reverse of the check in onPostExecute.
								if(mRecentcalls.length==0){
									mLayoutBack.setVisibility(View.GONE);
								}
								
								break;
						}
					}
				})
				.create();
			
			showDialog(3);
		}
	};
	
	private View.OnClickListener mClearAllClickAction = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			showDialog(1);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.tab_recents);
		
		setContentView(R.layout.contacts_main);
		
		mListRecents = (ListView)findViewById(R.id.listContacts);
		
		mListRecents.setFastScrollEnabled(true);
		
		mListRecents.setOnItemClickListener(mItemClickAction);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		setCurrentSelectedTab(2);
		
		// An AsyncTask instance can execute only once, so each resume creates a new one; reloading
		// here also picks up calls made while the activity was away.
		DataLoadAsyn dla = new DataLoadAsyn();
		
		dla.execute();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Id 1 is the clear-all confirmation. Ids 2 and 3 return whatever mDialog holds at that
		// moment, which is why the row handler assigns mDialog before calling showDialog(3).
		switch(id){
		case 1:	
			dialog = new AlertDialog.Builder(RecentsMainActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Caution")
				.setMessage(R.string.clear_all_recent_caution)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DbAdapter dbAdapter = App.getDbAdapter();
						dbAdapter.open();
						
						// Deletes every record for the session user; on success the array is
						// reloaded from the database rather than cleared locally.
						if(dbAdapter.deleteAllRecents(mSession.getUsername())){
							Toast.makeText(getApplicationContext(), "Clear all records.", Toast.LENGTH_SHORT).show();
							
							mRecentcalls = dbAdapter.getRecentRecords(mSession.getUsername());
							
							mAdapter.notifyDataSetChanged();
						}else{
							Toast.makeText(getApplicationContext(), "Clear error.", Toast.LENGTH_SHORT).show();
						}
						
						dbAdapter.close();
						
						if(mRecentcalls.length==0){
							mLayoutBack.setVisibility(View.GONE);
						}
					}
				})
				.setNegativeButton("No", null)
				.create();
			
			break;
		case 2:
			dialog = mDialog;
			
			break;
			
		case 3: 
			dialog = mDialog;
			
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			
			break;
		}
		
		return dialog;
	}
	
	private class DataLoadAsyn extends AsyncTask<Void, Void, Void>{
		
		private RecentCall[] recentcalls;
		private Map<String, String> contacts;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The tab buttons stay disabled until onPostExecute re-enables them at the end of the
			// load.
			disableTabButton();
		}

		@Override
		protected Void doInBackground(Void... params) {
			DbAdapter dbAdapter = App.getDbAdapter();
			
			if(!dbAdapter.isOpen()){
				dbAdapter.open();
			}
			
			// Both values are kept in the task on the background thread. onPostExecute hands them to
			// the fields the adapter reads, on the UI thread, as it creates the adapter.
			recentcalls = dbAdapter.getRecentRecords(mSession.getUsername());
			
			dbAdapter.close();
			
			contacts = getContactInfo();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			mRecentcalls = recentcalls;
			mContacts = contacts;
			mAdapter = new RecentsAdapter();
			
			mListRecents.setAdapter(mAdapter);
			
			// With an empty array the clear-all control is neither shown nor wired here.
			if(mRecentcalls.length!=0){
				mLayoutBack.setVisibility(View.VISIBLE);
				
				mLayoutBack.setOnClickListener(mClearAllClickAction);
				
				mBtnBack.setBackgroundResource(R.drawable.ic_clear_grey);
				
				mBtnBack.setOnClickListener(mClearAllClickAction);
				
				mTextBack.setText("Clear All");
			}
			
			enableTabButton();
		}
	}
	
	private class RecentsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mRecentcalls.length;
		}

		@Override
		public Object getItem(int position) {
			return mRecentcalls[position];
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the index, and the click handler likewise uses position to
			// index mRecentcalls.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Formats the date as an unpadded day, a short month name, a comma, a four-digit year,
			// and 24-hour time.
			SimpleDateFormat sdf = new SimpleDateFormat("d MMM,yyyy HH:mm");
			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			
			// A recycled row is reused as it is; only a null convertView is inflated.
			if(convertView==null){
				convertView = inflater.inflate(R.layout.recent_view_item, null);
			}
			
			TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
			TextView txtDate = (TextView)convertView.findViewById(R.id.txtDate);
			
			
			String name = mContacts.get(mRecentcalls[position].getDestinationNumber());
			
			if(name!=null){
				txtName.setText(name);
			}else{
				// A number with no contact is shown with a leading plus, so a stored 849123
				// appears as +849123.
				txtName.setText("+"+mRecentcalls[position].getDestinationNumber());
			}
			
			Calendar c = mRecentcalls[position].getCalCallTime();
			
			txtDate.setText(sdf.format(c.getTime()));
			
			return convertView;
		}
	}
}
