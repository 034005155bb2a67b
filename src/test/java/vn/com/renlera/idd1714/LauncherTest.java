/*
 * Tests LoginActivity as the first screen: it loads the card list from the server at start, and it
 * shows an alert and closes when both server addresses are unreachable.
 */
package vn.com.renlera.idd1714;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import vn.com.renlera.idd1714.activities.LoginActivity;
import vn.com.renlera.idd1714.core.Constants;

/** The launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Before
	public void setUp() throws Exception {
		Host.install();
	}

	@Test
	public void loadsTheCardListFromTheServer() throws Exception {
		LoginActivity login = Host.openLogin();

		Spinner cards = login.findViewById(R.id.spinChooseCard);
		// Two cards come back; the first, "IDD1714 Gold", is selected, and Singapore is the
		// default country.
		assertEquals(2, cards.getAdapter().getCount());
		assertEquals("IDD1714 Gold", cards.getSelectedItem().toString());
		assertEquals("Singapore", ((TextView) login.findViewById(R.id.editSelectCountry)).getText().toString());
		assertTrue(((TextView) login.findViewById(R.id.textLearnMore)).getText().toString().contains("HERE"));
	}

	@Test
	public void serverDownAtBothAddressesShowsTheAlert() throws Exception {
		// Both addresses are saved so that finally can restore them; without that, later tests in
		// the same run would keep pointing at the dead port.
		String first = Constants.URL_BASE;
		String second = System.getProperty("idd1714.server2");
		// Port 1 on localhost has nothing listening, so the request to the first address fails and
		// so does the request to the second.
		Constants.URL_BASE = "https://localhost:1/";
		System.setProperty("idd1714.server2", "https://localhost:1/");
		try {
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

			AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Application server is currently not available, please try again later",
					shadowOf(alert).getMessage().toString());
			// Both addresses are the same string, so URL_BASE reads the same whichever of them the
			// app left in it.
			assertEquals("https://localhost:1/", Constants.URL_BASE);
			// Pressing the alert's positive button closes the login screen.
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.waitFor(login::isFinishing);
		} finally {
			Constants.URL_BASE = first;
			System.setProperty("idd1714.server2", second);
		}
	}
}
