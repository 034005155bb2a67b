/*
 * Creates one Session and one database adapter when the process starts; screens reach them through
 * getSession and the static getDbAdapter.
 */
package vn.com.renlera.idd1714.core;

import android.app.Application;

import vn.com.renlera.idd1714.database.DbAdapter;

public class App extends Application {

	private static DbAdapter sDbAdapter;

	private Session mSession;

	@Override
	public void onCreate() {
		super.onCreate();
		mSession = new Session();
		sDbAdapter = new DbAdapter(this);
	}

	public Session getSession() {
		return mSession;
	}

	public static DbAdapter getDbAdapter() {
		return sDbAdapter;
	}
}
