/*
 * An empty activity: onCreate only calls the superclass and sets no layout.
 */
package vn.com.renlera.idd1714.activities;

import android.app.Activity;
import android.os.Bundle;

public class CountryListActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
