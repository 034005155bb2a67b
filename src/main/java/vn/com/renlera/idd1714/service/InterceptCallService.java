/*
 * Keeps a CCallBroadcastReceiver registered for outgoing-call broadcasts for as long as the
 * service is alive, and records that state in the shared interceptRun flag. onCreate registers the
 * receiver and sets the flag to true; onDestroy unregisters the same instance and sets it to
 * false. onBind returns null, so the service can be started but not bound.
 */
package vn.com.renlera.idd1714.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

public class InterceptCallService extends Service {


	private CCallBroadcastReceiver mReceiver;
	
	private static final String TAG = "InterceptCallService";
	
	public InterceptCallService() {
		
		mReceiver = new CCallBroadcastReceiver();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
		registerReceiver(mReceiver, filter);
		Log.v(TAG, TAG + "  onCreate");
		
		SharedPreferences prefs = getSharedPreferences("IDD1714", MODE_MULTI_PROCESS);
		SharedPreferences.Editor edt = prefs.edit();
		edt.putBoolean("interceptRun", true);
		// commit writes synchronously, so the flag is stored before onCreate returns.
		edt.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mReceiver);
		Log.v(TAG, TAG + "  onDestroy");
		
		SharedPreferences prefs = getSharedPreferences("IDD1714", MODE_MULTI_PROCESS);
		SharedPreferences.Editor edt = prefs.edit();
		edt.putBoolean("interceptRun", false);
		edt.commit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
