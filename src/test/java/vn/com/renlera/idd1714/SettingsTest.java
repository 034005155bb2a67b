/*
 * Robolectric tests for the settings screens, each starting from a login through Host. The
 * settings rows are checked by position for their text and for the intents a click starts.
 * MyMobileNumberActivity is checked for setting, choosing and deleting numbers, both in the
 * Session held by App and in the "IDD1714" SharedPreferences. ChangePasswordActivity,
 * BrowserActivity and the follow-me switch are covered too. Several tests set Session fields
 * directly to reach empty cases. sService and the static Constants.FOLLOW_ME_SETTING outlive a
 * single screen; tearDown destroys the service.
 */
package vn.com.renlera.idd1714;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vn.com.renlera.idd1714.activities.BrowserActivity;
import vn.com.renlera.idd1714.activities.ChangePasswordActivity;
import vn.com.renlera.idd1714.activities.LoginActivity;
import vn.com.renlera.idd1714.activities.MyMobileNumberActivity;
import vn.com.renlera.idd1714.activities.SettingsMainListActivity;
import vn.com.renlera.idd1714.core.App;
import vn.com.renlera.idd1714.core.Constants;
import vn.com.renlera.idd1714.core.Session;
import vn.com.renlera.idd1714.service.CCallService;

/** Settings, my mobile number, change password, browser and follow-me. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Set only by openSettings, and reset by tearDown after each test.
	 */
	private static CCallService sService;

	/**
	 * The query string several settings URLs end with: the user's full number, a system id and a
	 * card id, appended to base URLs held in the session.
	 */
	private static final String SEED = "?u=6591234567&systemid=idd1714-1000&cardid=1";

	@Before
	public void setUp() throws Exception {
		// Grants permissions and registers the contacts provider before every test.
		Host.install();
	}

	/** Stops the service's timer, so that it does not run into later tests. */
	@After
	public void tearDown() {
		// Only tests that go through openSettings bind the service.
		if (sService != null)
			sService.onDestroy();
		sService = null;
	}

	@Test
	public void settingsShowTheAccountAndOpenEachRow() throws Exception {
		SettingsMainListActivity settings = openSettings();
		ListView list = settings.findViewById(R.id.listCountry);
		// The rows are fixed by position: rows 1 and 2 both show the caller number with a plus
		// sign, row 4 the balance, row 8 the virtual number and row 9 the expiry date.
		assertEquals("+6591234567", des(list, 1));
		assertEquals("+6591234567", des(list, 2));
		assertEquals("12.50", des(list, 4));
		assertEquals("+6531234567", des(list, 8));
		assertEquals("30-Jun-2027", des(list, 9));

		// Map.of has no fixed iteration order, which does not matter because each click is checked
		// on its own. Rows 5, 6 and 15 use query strings that differ from SEED.
		Map<Integer, String> urls = Map.of(
				5, "https://pay.provider.example/topup?u=6591234567&systemid=idd1714-1000&card=1",
				6, "http://m.provider.example/promo.php?u=6591234567",
				10, "https://did.provider.example/buy" + SEED,
				13, "https://support.provider.example/" + SEED,
				14, "https://www.provider.example/about" + SEED,
				15, "http://m.provider.example/news.php?u=6591234567");
		for (Map.Entry<Integer, String> row : urls.entrySet()) {
			// click takes the started intent off the activity's queue, so each pass sees only its
			// own row's intent.
			Intent browser = click(settings, list, row.getKey());
			assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
			assertEquals(row.getValue(), browser.getStringExtra("url"));
		}
		assertEquals(ChangePasswordActivity.class.getName(), click(settings, list, 12).getComponent().getClassName());
		assertEquals(MyMobileNumberActivity.class.getName(), click(settings, list, 2).getComponent().getClassName());
		// Row 16 wraps an ACTION_SEND intent in a chooser; the inner intent is read back from
		// EXTRA_INTENT.
		Intent chooser = click(settings, list, 16);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("I am using IDD1714", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// Rows whose URL the session lacks do nothing.
		Session session = ((App) settings.getApplication()).getSession();
		// An empty string counts as a missing URL: these four rows then start nothing, and click
		// returns null.
		session.setPaymentURL("");
		session.setDIDUrl("");
		session.setSupportURL("");
		session.setAboutURL("");
		for (int row : new int[] { 5, 10, 13, 14 })
			assertNull(click(settings, list, row));
	}

	@Test
	public void myMobileNumberSetsChoosesAndDeletesNumbers() throws Exception {
		// A separate account, so the deletions do not touch the seed account. Its list holds the
		// registered number at row 0 and two forwarded numbers after it.
		Host.login("83330000", "secret5", false);
		MyMobileNumberActivity my = Robolectric.buildActivity(MyMobileNumberActivity.class).setup().get();
		Session session = ((App) my.getApplication()).getSession();
		SharedPreferences prefs = my.getSharedPreferences("IDD1714", 0);
		ListView list = my.findViewById(R.id.listCallForwardNumber);

		// The deletion goes to the server, so the test waits for the toast that the reply brings.
		delete(my, list, 2);
		Host.waitFor(() -> "Number 6583330002 deleted.".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(new String[] { "6583330001" }, session.getCallForwardNumbers());
		// The only forwarded number left goes too, and stays gone when the screen opens again.
		delete(my, list, 1);
		Host.waitFor(() -> "Number 6583330001 deleted.".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(new String[0], session.getCallForwardNumbers());
		// Deleting the last forwarded number stores an empty string rather than removing the key.
		assertEquals("", prefs.getString("CallForwardNumbers", null));
		my = Robolectric.buildActivity(MyMobileNumberActivity.class).setup().get();
		// After reopening, only the registered number is listed: the stored empty string gives no
		// empty row.
		assertEquals(1, ((ListView) my.findViewById(R.id.listCallForwardNumber)).getAdapter().getCount());

		// A new number becomes the caller number and joins the list; the country follows it.
		((EditText) my.findViewById(R.id.editMyMobileNumber)).setText("+84987654321");
		my.findViewById(R.id.btnSetMyNumber).performClick();
		Host.waitFor(my::isFinishing);
		assertEquals("84987654321", session.getCallerNumber());
		assertArrayEquals(new String[] { "84987654321" }, session.getCallForwardNumbers());
		assertEquals("84987654321", prefs.getString("CallerNumber", null));
		assertEquals("84987654321", prefs.getString("CallForwardNumbers", null));
		assertEquals("Vietnam (+84)", prefs.getString("SettingCountry", null));
		assertEquals(SettingsMainListActivity.class.getName(),
				shadowOf(my).getNextStartedActivity().getComponent().getClassName());

		// The caller number is refused; choosing the registered number makes it the caller.
		my = Robolectric.buildActivity(MyMobileNumberActivity.class).setup().get();
		list = my.findViewById(R.id.listCallForwardNumber);
		// Row 1 is now the caller number, so deleting it is refused.
		delete(my, list, 1);
		assertEquals("Sorry, caller number can't be deleted.", ShadowToast.getTextOfLatestToast());
		// Choosing row 0 puts the registered number, with a plus sign, into the field.
		list.performItemClick(null, 0, 0);
		assertEquals("+6583330000", ((EditText) my.findViewById(R.id.editMyMobileNumber)).getText().toString());
		// The handler is called directly rather than through a view.
		my.btnAddNumber_onClick(null);
		Host.waitFor(my::isFinishing);
		assertEquals("6583330000", session.getCallerNumber());
		assertEquals("6583330000", prefs.getString("CallerNumber", null));
		// The country follows the chosen number back to Singapore (+65).
		assertEquals("Singapore (+65)", prefs.getString("SettingCountry", null));

		// Typing a listed number sets that one, also when the screen is left and shown again meanwhile.
		ActivityController<MyMobileNumberActivity> shown = Robolectric.buildActivity(MyMobileNumberActivity.class).setup();
		my = shown.get();
		((EditText) my.findViewById(R.id.editMyMobileNumber)).setText("+84987654321");
		my.findViewById(R.id.btnSetMyNumber).performClick();
		// The screen is paused and resumed while the request is still in flight; the result must
		// still be applied when the reply comes.
		shown.pause().resume();
		Host.waitFor(my::isFinishing);
		assertEquals("84987654321", session.getCallerNumber());
		// The number was already listed, so it is not added a second time.
		assertArrayEquals(new String[] { "84987654321" }, session.getCallForwardNumbers());
	}

	@Test
	public void myMobileNumberRefusals() throws Exception {
		Host.login(false);
		MyMobileNumberActivity my = Robolectric.buildActivity(MyMobileNumberActivity.class).setup().get();
		EditText edit = my.findViewById(R.id.editMyMobileNumber);
		// The field opens with the current caller number, so pressing Set at once is refused.
		assertEquals("+6591234567", edit.getText().toString());
		my.findViewById(R.id.btnSetMyNumber).performClick();
		assertEquals("The number already is caller number.", ShadowToast.getTextOfLatestToast());
		// A lone plus sign counts as an empty number.
		edit.setText("+");
		my.findViewById(R.id.btnSetMyNumber).performClick();
		assertEquals("Please enter a mobile number", ShadowToast.getTextOfLatestToast());
		// With no row chosen, Add answers with the caller-number toast, whatever the field holds.
		my.btnAddNumber_onClick(null);
		assertEquals("The number already is caller number.", ShadowToast.getTextOfLatestToast());
		// Row 0 is the registered number, which can never be deleted.
		delete(my, my.findViewById(R.id.listCallForwardNumber), 0);
		assertEquals("Sorry, registered number can't be deleted.", ShadowToast.getTextOfLatestToast());
		assertFalse(my.isFinishing());

		// No caller number yet (a login reply without one) and no number chosen: nothing to add.
		((App) my.getApplication()).getSession().setCallerNumber(null);
		my = Robolectric.buildActivity(MyMobileNumberActivity.class).setup().get();
		my.btnAddNumber_onClick(null);
		assertEquals("The number already is caller number.", ShadowToast.getTextOfLatestToast());
		assertFalse(my.isFinishing());
	}

	@Test
	public void myMobileNumberOpensAfterARememberedLoginWithNoForwardedNumber() throws Exception {
		Host.login(true);
		App app = (App) RuntimeEnvironment.getApplication();
		// As the keypad and deleting the only forwarded number leave them; then the app starts again.
		app.getSharedPreferences("IDD1714", 0).edit().putBoolean("isLogin", true)
				.putString("CallForwardNumbers", "").commit();
		// Running onCreate again on the app stands in for a restart that reads the saved login
		// back.
		app.onCreate();
		// The remembered login makes the login screen finish by itself.
		assertTrue(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
		MyMobileNumberActivity my = Robolectric.buildActivity(MyMobileNumberActivity.class).setup().get();
		// The empty stored list still gives a screen with the registered number as its only row.
		assertEquals(1, ((ListView) my.findViewById(R.id.listCallForwardNumber)).getAdapter().getCount());
	}

	@Test
	public void changePasswordChangesTheSessionsAndTheRememberedPassword() throws Exception {
		// Remember-me is on, so the password is also saved in the preferences, and the change must
		// update that copy too.
		Host.login("82220000", "secret4", true);
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		assertEquals("+6582220000", ((TextView) change.findViewById(R.id.editRegisteredNumber)).getText().toString());
		changePassword(change, "secret4", "secret44");
		Host.waitFor(() -> "Password changed.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("secret44", ((App) change.getApplication()).getSession().getPassword());
		assertEquals("secret44", change.getSharedPreferences("IDD1714", 0).getString("Password", null));
		// The old-password field is cleared after a successful change.
		assertEquals("", ((EditText) change.findViewById(R.id.editOldPassword)).getText().toString());
	}

	@Test
	public void changePasswordChecksAndWrongOldPassword() throws Exception {
		Host.login(false);
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		// Each of these cases is refused locally before any request. The toast is read right after
		// the click, with no waiting. Five characters is below the minimum of 6.
		String[][] cases = { { "", "secret11", "Please enter your old password." },
				{ "12345", "secret11", "Password length must between 6 to 16." },
				{ "secret1", "", "Please enter your new password." },
				{ "secret1", "12345", "Password length must between 6 to 16." } };
		for (String[] c : cases) {
			changePassword(change, c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// A wrong old password is refused only by the server, so the test waits for the reply's
		// toast; the session keeps the old password.
		changePassword(change, "secret9", "secret11");
		Host.waitFor(() -> "Wrong old password.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("secret1", ((App) change.getApplication()).getSession().getPassword());
	}

	@Test
	public void browserLoadsTheUrlAndGoesBackToSettings() throws Exception {
		SettingsMainListActivity settings = openSettings();
		Intent intent = click(settings, settings.findViewById(R.id.listCountry), 14);
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		WebView web = browser.findViewById(R.id.webview);
		assertEquals("https://www.provider.example/about" + SEED, shadowOf(web).getLastLoadedUrl());
		// A progress dialog is shown while the page loads, and a reported progress of 100 hides
		// it.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertFalse(progress.isShowing());

		// A link followed in the page (the shadow puts in history only what the test pushes).
		shadowOf(web).pushEntryToHistory("https://www.provider.example/about" + SEED);
		shadowOf(web).pushEntryToHistory("https://www.provider.example/team");
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		browser.onBackPressed();
		assertFalse(browser.isFinishing());
		assertEquals("https://www.provider.example/about" + SEED, web.getUrl());
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
		assertEquals(SettingsMainListActivity.class.getName(),
				shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void followMeDialsTheSwitchCodes() throws Exception {
		SettingsMainListActivity settings = openSettings();
		ListView list = settings.findViewById(R.id.listCountry);
		// Row 8, the virtual number's row, holds the follow-me switch buttons.
		View row = list.getAdapter().getView(8, null, list);

		row.findViewById(R.id.follow_me_number_enable).performClick();
		Intent enable = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, enable.getAction());
		// The call URI carries the virtual number percent-encoded, with + as %2B and # as %23.
		// FOLLOW_ME_SETTING is static, so it keeps its value across tests.
		assertEquals("tel:**21*%2B6531234567%23", enable.getData().toString());
		assertEquals(1, Constants.FOLLOW_ME_SETTING);
		row.findViewById(R.id.follow_me_number_disable).performClick();
		Intent disable = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, disable.getAction());
		assertEquals("tel:%23%2321%23", disable.getData().toString());
		assertEquals(0, Constants.FOLLOW_ME_SETTING);

		// Without a virtual number the switch is hidden.
		((App) settings.getApplication()).getSession().setDdiNumber("");
		// A fresh row is built after the session change, because a row built earlier keeps its old
		// visibility.
		row = list.getAdapter().getView(8, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.follow_me_number_enable).getVisibility());
	}

	/**
	 * Logs in and binds the service before the settings screen is built, so its rows read a filled
	 * session. The bound service goes into sService so that tearDown stops it.
	 */
	private static SettingsMainListActivity openSettings() throws Exception {
		Host.login(false);
		sService = Host.bindCCallService();
		return Robolectric.buildActivity(SettingsMainListActivity.class).setup().get();
	}

	/**
	 * Reads the txtDes text of a freshly built row.
	 */
	private static String des(ListView list, int row) {
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(R.id.txtDes)).getText().toString();
	}

	/** Clicks a row; returns the intent it started, or null. */
	private static Intent click(Activity activity, ListView list, int row) {
		// The freshly built row view is passed as the clicked view, and the position doubles as
		// the id. getNextStartedActivity removes the intent it returns and gives null when nothing
		// was started.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Long-presses a number and confirms its deletion. */
	private static void delete(Activity activity, ListView list, int position) {
		// The long-press listener is called directly, then the latest alert dialog's positive
		// button confirms. Idling the main looper runs the work the confirmation posts.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fills both fields and clicks without waiting; callers wait themselves when the server must
	 * answer.
	 */
	private static void changePassword(ChangePasswordActivity change, String oldPassword, String newPassword) {
		((EditText) change.findViewById(R.id.editOldPassword)).setText(oldPassword);
		((EditText) change.findViewById(R.id.editNewPassword)).setText(newPassword);
		change.findViewById(R.id.btnChangePassword).performClick();
	}
}
