/*
 * Robolectric tests that drive the dialer through its screens. Each test logs in, binds
 * CCallService, waits for its first "sms" broadcast, then builds KeypadActivity from the login's
 * next intent and presses views as a user would. Results are read back from the number field,
 * toasts, dialogs, started intents and the recent-call table in DbAdapter. Replies come from other
 * threads, so the tests poll with Host.waitFor rather than asserting at once. tearDown waits for
 * the service's balance threads to end before destroying it.
 */
package vn.com.renlera.idd1714;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import vn.com.renlera.idd1714.activities.ContactsMainActivity;
import vn.com.renlera.idd1714.activities.KeypadActivity;
import vn.com.renlera.idd1714.activities.LoginActivity;
import vn.com.renlera.idd1714.activities.RecentsMainActivity;
import vn.com.renlera.idd1714.activities.SettingsMainListActivity;
import vn.com.renlera.idd1714.activities.SmsReceiverActivity;
import vn.com.renlera.idd1714.core.App;
import vn.com.renlera.idd1714.core.Constants;
import vn.com.renlera.idd1714.data.RecentCall;
import vn.com.renlera.idd1714.database.DbAdapter;
import vn.com.renlera.idd1714.service.CCallService;
import vn.com.renlera.idd1714.service.InterceptCallService;

/** Keypad, calls, balance, tabs, recents and outgoing-call interception. */
@RunWith(RobolectricTestRunner.class)
public class CallingTest {

	/**
	 * Digit buttons indexed by their digit, so DIGITS[c - '0'] finds the key for character c; for
	 * example, '7' gives index 7, R.id.btn7.
	 */
	private static final int[] DIGITS = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
			R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9 };
	/**
	 * Kept in the same order as the screens array in tabsOpenTheirScreens, so index i of one must
	 * match index i of the other.
	 */
	private static final int[] TABS = { R.id.btnKeypad, R.id.btnSms, R.id.btnRecents,
			R.id.btnContacts, R.id.btnSettings };

	private Application mApp;
	/**
	 * Set only once keypad() has bound the service; tearDown uses null to skip the cleanup.
	 */
	private CCallService mService;
	/**
	 * Kept so that a test can deliver a new intent to the keypad that is already running.
	 */
	private ActivityController<KeypadActivity> mKeypad;

	@Before
	public void setUp() throws Exception {
		Host.install();
		mApp = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		// mService is still null when a test failed before keypad() bound it, so there is nothing
		// to stop.
		if (mService != null) {
			waitForBalanceRequests();
			mService.onDestroy();
		}
	}

	/** Binds CCallService as Android does, waits for its first SMS run, then opens the keypad. */
	private KeypadActivity keypad(Intent intent) throws Exception {
		mService = Host.bindCCallService();
		// Any broadcast with action "sms" sent so far ends the wait; the check reads Robolectric's
		// record of sent broadcasts, not a registered receiver.
		Host.waitFor(() -> shadowOf(mApp).getBroadcastIntents().stream()
				.anyMatch(i -> "sms".equals(i.getAction())));
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// its views exist when it returns.
		mKeypad = Robolectric.buildActivity(KeypadActivity.class, intent).setup();
		return mKeypad.get();
	}

	/** Logs the Vietnamese account in; it holds card 2, the spinner's second card. */
	private static Intent loginVietnam(boolean remember) throws Exception {
		// remember sets the Remember me box; the interception tests depend on it, because without
		// it calls pass through unchanged.
		LoginActivity login = Host.openLogin();
		((TextView) login.findViewById(R.id.txtCountryCode)).setText("+84");
		((EditText) login.findViewById(R.id.editMobileNumber)).setText("912345678");
		((EditText) login.findViewById(R.id.editPassword)).setText("secret2");
		((Spinner) login.findViewById(R.id.spinChooseCard)).setSelection(1);
		((CheckBox) login.findViewById(R.id.checkRememberMe)).setChecked(remember);
		// Login finishes asynchronously, so the test polls until the login activity is finishing,
		// then returns the next intent it started, which keypad() builds from.
		login.findViewById(R.id.btnLogin).performClick();
		Host.waitFor(login::isFinishing);
		return shadowOf(login).getNextStartedActivity();
	}

	private static String number(Activity keypad) {
		return ((EditText) keypad.findViewById(R.id.editPhoneNumber)).getText().toString();
	}

	/** Clears the number, types the digits on the keypad and presses Call. */
	private static void call(Activity keypad, String digits) {
		// Clearing first makes the typed digits replace the prefilled country code; an empty
		// digits string presses Call on an empty field.
		keypad.findViewById(R.id.btn_clearAll).performClick();
		// Each character must be 0 to 9, because c - '0' indexes DIGITS: '*' would give -6 and
		// throw ArrayIndexOutOfBoundsException.
		for (char c : digits.toCharArray())
			keypad.findViewById(DIGITS[c - '0']).performClick();
		keypad.findViewById(R.id.btnCall).performClick();
	}

	private static void waitForToast(String text) throws InterruptedException {
		// Only the latest toast is compared, so a matching toast that another toast replaces
		// before the next poll never ends the wait.
		Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static RecentCall[] recents(String user) {
		DbAdapter db = App.getDbAdapter();
		db.open();
		// The finally closes the adapter again even when the query throws.
		try {
			return db.getRecentRecords(user);
		} finally {
			db.close();
		}
	}

	/** Waits until the balance requests CCallService started on its own threads have ended. */
	private static void waitForBalanceRequests() throws InterruptedException {
		// Matches threads whose class name starts with CCallService's name, which also covers
		// nested and anonymous classes declared inside it, whose names start with CCallService$.
		Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(CCallService.class.getName())));
	}

	@Test
	public void dialTypesKeysDeletesAndClears() throws Exception {
		KeypadActivity keypad = keypad(Host.login(false));
		// The field opens holding the account's country code, 65 here, and typed keys append after
		// it.
		assertEquals("65", number(keypad));

		for (int key : new int[] { R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5,
				R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9, R.id.btn0, R.id.btnStar, R.id.btnHex })
			keypad.findViewById(key).performClick();
		assertEquals("651234567890*#", number(keypad));
		// Delete drops the last character; a long press empties the whole field, country code
		// included.
		keypad.findViewById(R.id.btnDelete).performClick();
		assertEquals("651234567890*", number(keypad));
		keypad.findViewById(R.id.btnDelete).performLongClick();
		assertEquals("", number(keypad));
		keypad.findViewById(R.id.btn7).performClick();
		// Clear-all also empties the field, checked here on the single digit just typed.
		keypad.findViewById(R.id.btn_clearAll).performClick();
		assertEquals("", number(keypad));
	}

	@Test
	public void callAsksForACallbackAndRecordsIt() throws Exception {
		KeypadActivity keypad = keypad(Host.login(false));

		// The dialog from login is kept so the next check can prove that calling with no number
		// opens no new dialog.
		Dialog loginProgress = ShadowDialog.getLatestDialog();
		call(keypad, "");
		assertEquals("Please enter a call number.", ShadowToast.getTextOfLatestToast());
		assertSame(loginProgress, ShadowDialog.getLatestDialog());

		// The message shows 0012 because the app puts 00 before the typed digits; the rejected
		// call adds no recent-call row.
		call(keypad, "12");
		waitForToast("Invalid destination number: 0012");
		assertEquals(0, recents(Host.USER).length);

		// A valid number gets the callback toast with caller 6591234567 and the 00-prefixed
		// destination; one row is stored with the digits as typed, and the field goes back to 65.
		call(keypad, "442071234567");
		waitForToast("Your call is being connected. We will call you at 6591234567, "
				+ "then connect you to 00442071234567.");
		RecentCall[] records = recents(Host.USER);
		assertEquals(1, records.length);
		assertEquals("442071234567", records[0].getDestinationNumber());
		assertEquals("65", number(keypad));
	}

	@Test
	public void callFromAVietnameseNumberDialsTheIddPrefix() throws Exception {
		// From a +84 account, no callback is requested; the keypad starts an ACTION_CALL itself.
		KeypadActivity keypad = keypad(loginVietnam(false));
		assertEquals("84", number(keypad));

		// An international number is dialled as 1714 followed by the typed digits: 442071234567
		// gives tel:1714442071234567.
		call(keypad, "442071234567");
		Intent dial = shadowOf(keypad).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:1714442071234567", dial.getDataString());

		// Numbers that start with 84 or with 0 are dialled unchanged.
		call(keypad, "84901234567");
		assertEquals("tel:84901234567", shadowOf(keypad).getNextStartedActivity().getDataString());
		call(keypad, "0901234567");
		assertEquals("tel:0901234567", shadowOf(keypad).getNextStartedActivity().getDataString());

		// All three calls are stored, and records[2] holds the first call made, so the records
		// come back newest first.
		RecentCall[] records = recents("84912345678");
		assertEquals(3, records.length);
		assertEquals("442071234567", records[2].getDestinationNumber());
	}

	@Test
	public void balanceIsAskedOnBindingAndOnRefresh() throws Exception {
		KeypadActivity keypad = keypad(Host.login(false));
		TextView balance = keypad.findViewById(R.id.txt_balance);
		// The expected text assumes a reply with balance 12.50 and expiry 31-12-2027, joined by
		// three spaces and Expiry.
		Host.waitFor(() -> "12.50   Expiry 31-12-2027".equals(balance.getText().toString()));

		// Both the balance image and the refresh button must show a progress dialog and restore
		// the same text once it closes.
		for (int button : new int[] { R.id.img_balance, R.id.btnRefresh }) {
			// Waiting for earlier balance threads first keeps a late reply from filling the text
			// cleared for this request.
			waitForBalanceRequests();
			// Clearing the text proves that the value seen after the dialog came from this
			// request.
			balance.setText("");
			keypad.findViewById(button).performClick();
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			Host.waitFor(() -> !progress.isShowing());
			assertEquals("12.50   Expiry 31-12-2027", balance.getText().toString());
		}

		// Where the long form does not fit, the short one is shown.
		waitForBalanceRequests();
		// The refresh is clicked only after layout has applied the narrower width, because the
		// check expects the form to follow the view's real width.
		balance.getLayoutParams().width = 120;
		balance.requestLayout();
		Host.waitFor(() -> balance.getWidth() == 120);
		keypad.findViewById(R.id.btnRefresh).performClick();
		Host.waitFor(() -> "12.50      EX 31-12-2027".equals(balance.getText().toString()));

		// With the server unreachable the progress stays until back cancels it.
		waitForBalanceRequests();
		// URL_BASE is a mutable static, so the finally restores it; otherwise later tests would
		// also aim at the unreachable port.
		String server = Constants.URL_BASE;
		Constants.URL_BASE = "https://localhost:1/";
		try {
			keypad.findViewById(R.id.btnRefresh).performClick();
			// Waiting inside the try keeps the bad URL in place until the request thread has
			// ended.
			waitForBalanceRequests();
		} finally {
			Constants.URL_BASE = server;
		}
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		progress.onBackPressed();
		assertFalse(progress.isShowing());
	}

	@Test
	public void tabsOpenTheirScreens() throws Exception {
		KeypadActivity keypad = keypad(Host.login(false));
		Class<?>[] screens = { KeypadActivity.class, SmsReceiverActivity.class,
				RecentsMainActivity.class, ContactsMainActivity.class, SettingsMainListActivity.class };

		// Each tab click must select the tab and start its screen with
		// FLAG_ACTIVITY_REORDER_TO_FRONT, so a screen that is already open is brought forward
		// instead of being stacked again.
		for (int i = 0; i < TABS.length; i++) {
			keypad.findViewById(TABS[i]).performClick();
			assertTrue(keypad.findViewById(TABS[i]).isSelected());
			Intent intent = shadowOf(keypad).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

			// The started screen is built from that same intent, so it receives what the tab sent.
			Activity screen = Robolectric.buildActivity(
					screens[i].asSubclass(Activity.class), intent).setup().get();
			View tab = screen.findViewById(TABS[i]);
			// The screen's own copy of the tab is polled until it is enabled before the test
			// checks that it is selected.
			Host.waitFor(() -> tab.isEnabled());
			assertTrue(tab.isSelected());
		}
	}

	@Test
	public void recentsListCallsAndOfferCallDeleteAndClearAll() throws Exception {
		// The contact matches the first call's number, so that row later shows Alice rather than
		// the number.
		Host.addContact("Alice", "+44 20 7123 4567");
		KeypadActivity keypad = keypad(Host.login(false));
		// Row times are shown only to the minute, so the time is formatted before and after the
		// calls and either one is accepted, in case a minute boundary passes in between.
		SimpleDateFormat format = new SimpleDateFormat("d MMM,yyyy HH:mm");
		String before = format.format(new Date());
		call(keypad, "442071234567");
		waitForToast("Your call is being connected. We will call you at 6591234567, "
				+ "then connect you to 00442071234567.");
		call(keypad, "61212345678");
		waitForToast("Your call is being connected. We will call you at 6591234567, "
				+ "then connect you to 0061212345678.");
		String after = format.format(new Date());

		RecentsMainActivity recents = Robolectric.buildActivity(RecentsMainActivity.class)
				.setup().get();
		ListView list = recents.findViewById(R.id.listContacts);
		Host.waitFor(() -> list.getAdapter() != null);
		// Row 0 is the newer call, shown as + and its digits because no contact matches; row 1 is
		// the older call, named from the contact.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("+61212345678", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
		String date = ((TextView) row.findViewById(R.id.txtDate)).getText().toString();
		assertTrue(date, date.equals(before) || date.equals(after));
		row = list.getAdapter().getView(1, null, list);
		assertEquals("Alice", ((TextView) row.findViewById(R.id.txtName)).getText().toString());

		// Tapping a row opens a list dialog; item 0 sends the number to the keypad and closes
		// recents.
		shadowOf(list).performItemClick(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent intent = shadowOf(recents).getNextStartedActivity();
		assertEquals(KeypadActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(recents.isFinishing());
		// Android hands the intent to the keypad already running.
		mKeypad.newIntent(intent);
		assertEquals("442071234567", number(keypad));
		// Or creates a new one when the keypad was closed.
		assertEquals("442071234567",
				number(Robolectric.buildActivity(KeypadActivity.class, intent).setup().get()));

		// A fresh recents screen is built because the first one is finishing.
		recents = Robolectric.buildActivity(RecentsMainActivity.class).setup().get();
		ListView list2 = recents.findViewById(R.id.listContacts);
		Host.waitFor(() -> list2.getAdapter() != null);
		// Item 1 of the same dialog deletes that row, and the adapter reflects it at once, leaving
		// only the other call.
		shadowOf(list2).performItemClick(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, list2.getAdapter().getCount());
		assertEquals("+61212345678", ((TextView) list2.getAdapter().getView(0, null, list2)
				.findViewById(R.id.txtName)).getText().toString());

		// Clicking ll_back on this screen asks before clearing every recent call.
		recents.findViewById(R.id.ll_back).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear all recent calls?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The clearing completes on the main looper, so the looper is idled before the list is
		// checked; ll_back is gone afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list2.getAdapter().getCount());
		assertEquals(View.GONE, recents.findViewById(R.id.ll_back).getVisibility());
	}

	@Test
	public void recentsDrawnWhileReloadingOnResume() throws Exception {
		KeypadActivity keypad = keypad(Host.login(false));
		call(keypad, "442071234567");
		waitForToast("Your call is being connected. We will call you at 6591234567, "
				+ "then connect you to 00442071234567.");
		// The screen loads once and is then paused while a second call is recorded, so resuming
		// must reload it to show two rows.
		ActivityController<RecentsMainActivity> recents =
				Robolectric.buildActivity(RecentsMainActivity.class).setup();
		ListView list = recents.get().findViewById(R.id.listContacts);
		Host.waitFor(() -> list.getAdapter() != null);
		recents.pause();
		call(keypad, "61212345678");
		waitForToast("Your call is being connected. We will call you at 6591234567, "
				+ "then connect you to 0061212345678.");

		// Back on the tab, a touch after key use lays the list out while the reload still runs.
		List<Runnable> loads = new ArrayList<>();
		// AsyncTask work is queued instead of run, so the test decides when the reload's
		// background part runs.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		recents.resume();
		// Only the first queued task is run by hand; its result still waits on the main looper.
		loads.get(0).run();
		// The touch-mode change makes the list lay out while the reload's result has not yet been
		// delivered.
		list.onTouchModeChanged(true);
		// Idling delivers the reload's result, after which both calls must be listed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
	}

	/** Places an outgoing call as Android does; returns the number left to dial (or null). */
	private String outgoing(String number) throws Exception {
		// One-element arrays let the anonymous receiver hand its result out, because locals
		// captured by an inner class must be effectively final.
		String[] result = new String[1];
		boolean[] done = new boolean[1];
		// The ordered broadcast starts with the dialled number as its result data; a receiver that
		// changes or clears that data changes what is dialled, and the final receiver reads what
		// is left.
		mApp.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, number), null, new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						result[0] = getResultData();
						done[0] = true;
					}
				}, null, Activity.RESULT_OK, number, null);
		// The final receiver runs only after the ordered chain completes, so the test polls for
		// it.
		Host.waitFor(() -> done[0]);
		return result[0];
	}

	/** Opens the keypad, which starts InterceptCallService; creates it as Android does. */
	private void startInterception(Intent intent) throws Exception {
		keypad(intent);
		List<String> started = new ArrayList<>();
		// Every service started so far is drained from Robolectric's queue, and
		// InterceptCallService must be among them.
		for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null;)
			started.add(i.getComponent().getClassName());
		assertTrue(started.contains(InterceptCallService.class.getName()));
		// Robolectric does not create started services by itself, so the test creates one before
		// broadcasting calls.
		Robolectric.buildService(InterceptCallService.class).create();
	}

	@Test
	public void interceptionFromAVietnameseNumberDialsTheIddPrefix() throws Exception {
		startInterception(loginVietnam(true));

		// From a +84 account, an international number is rewritten to 1714 plus its digits, while
		// +84 and local numbers pass unchanged.
		assertEquals("1714442071234567", outgoing("+442071234567"));
		assertEquals("+84901234567", outgoing("+84901234567"));
		assertEquals("0901234567", outgoing("0901234567"));

		// Only the rewritten call is recorded; the two numbers left as they were add no rows.
		RecentCall[] records = recents("84912345678");
		assertEquals(1, records.length);
		assertEquals("442071234567", records[0].getDestinationNumber());
	}

	@Test
	public void interceptionTurnsCallsIntoCallbacks() throws Exception {
		Host.addContact("Alice", "+44 20 7123 4567");
		// Without Remember me the app has no credentials to ask with, so calls go through.
		startInterception(Host.login(false));
		assertEquals("+442071234567", outgoing("+442071234567"));

		// Logging in again with Remember me gives the service credentials; a null result means the
		// call was cancelled and a callback requested instead.
		Host.login(true);
		assertNull(outgoing("+442071234567"));
		waitForToast("Your call is being connected. We will call you at 6591234567, "
				+ "then connect you to 00442071234567.");
		assertEquals(1, recents(Host.USER).length);

		// Numbers in the account's own country code 65, written with +65 or with a leading 0, go
		// through while local interception is off.
		assertEquals("+6561234567", outgoing("+6561234567"));
		assertEquals("061234567", outgoing("061234567"));
		// The flag is committed synchronously so that the next broadcast already sees it.
		mApp.getSharedPreferences("IDD1714", 4).edit()
				.putBoolean("SettingInterceptLocalCall", true).commit();
		// With local interception on, 061234567 is cancelled and called back as 006561234567: the
		// leading 0 is dropped, and 00 and 65 are put in front.
		assertNull(outgoing("061234567"));
		waitForToast("Your call is being connected. We will call you at 6591234567, "
				+ "then connect you to 006561234567.");
		assertEquals(2, recents(Host.USER).length);
		RecentsMainActivity recents = Robolectric.buildActivity(RecentsMainActivity.class)
				.setup().get();
		ListView list = recents.findViewById(R.id.listContacts);
		Host.waitFor(() -> list.getAdapter() != null);
		// The local call is listed as +6561234567 rather than as dialled, and it comes first as
		// the newer call.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("+6561234567", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.txtName)).getText().toString());
		assertEquals("Alice", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.txtName)).getText().toString());

		// With isLogin cleared, calls go through again even though credentials are stored.
		mApp.getSharedPreferences("IDD1714", 4).edit().putBoolean("isLogin", false).commit();
		assertEquals("+442071234567", outgoing("+442071234567"));
	}
}
