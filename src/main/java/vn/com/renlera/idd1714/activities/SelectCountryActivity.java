package vn.com.renlera.idd1714.activities;

import android.os.Bundle;

/**
 * Adds no behaviour of its own; everything comes from TabsWrapperActivity.
 */
public class SelectCountryActivity extends TabsWrapperActivity{
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {    	
		super.onCreate(savedInstanceState);
	}
}
