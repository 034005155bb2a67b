/*
 * Robolectric tests that drive the contacts screens. Contacts are inserted through the content
 * provider that Host registers, the seed account is logged in and the call service is bound. The
 * list in ContactsMainActivity is then checked, and its rows are followed into
 * ContactsViewActivity and on through its Call and SMS buttons to the keypad and the SMS screen. A
 * second test checks that a reload on resume keeps the old rows until the new read is delivered.
 * sService is shared with tearDown, which destroys whatever a test bound.
 */
package vn.com.renlera.idd1714;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import vn.com.renlera.idd1714.activities.ContactsMainActivity;
import vn.com.renlera.idd1714.activities.ContactsViewActivity;
import vn.com.renlera.idd1714.activities.KeypadActivity;
import vn.com.renlera.idd1714.activities.SmsSendingActivity;
import vn.com.renlera.idd1714.service.CCallService;

/** The contacts list, a contact's numbers, and its Call and SMS buttons. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Set only by the test that binds the service and reset to null after every test, so a test
	 * that binds nothing leaves it null.
	 */
	private static CCallService sService;

	@Before
	public void setUp() throws Exception {
		// Runs before every test: the addContact inserts need the contacts provider registered,
		// and the screens need the manifest's permissions granted.
		Host.install();
	}

	/** Stops the service's timer, so that it does not run into later tests. */
	@After
	public void tearDown() {
		// The reload test never binds the service, so this can be null.
		if (sService != null)
			sService.onDestroy();
		sService = null;
	}

	@Test
	public void listsContactsWithNumbersAndCallsOrTextsOne() throws Exception {
		// Bob is inserted before Alice, and Carol has no number at all: the list must sort by name
		// and leave out contacts without a number.
		Host.addContact("Bob", "+44 20 7946 0000");
		Host.addContact("Carol");
		Host.addContact("Alice", "91 234 567");
		Host.login(false);
		sService = Host.bindCCallService();
		// Kept as a controller so that the Call button's intent can later be delivered to this
		// same keypad through newIntent.
		ActivityController<KeypadActivity> keypad = Robolectric.buildActivity(KeypadActivity.class).setup();
		// The country the user saved last (the keypad saved Singapore's from the caller number).
		keypad.get().getSharedPreferences("IDD1714", 0).edit().putString("SettingCountry", "Vietnam (+84)").commit();

		ContactsMainActivity main = Robolectric.buildActivity(ContactsMainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.listContacts);
		// The contacts are read off the main thread; waitFor keeps idling the main looper until
		// the adapter has been set.
		Host.waitFor(() -> list.getAdapter() != null);
		// Three contacts give two rows, because Carol has no number.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Alice", name(list, 0));
		assertEquals("Bob", name(list, 1));

		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		ContactsViewActivity alice = open(ContactsViewActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("Alice", ((TextView) alice.findViewById(R.id.textName)).getText().toString());
		View row = ((LinearLayout) alice.findViewById(R.id.llPhoneDetails)).getChildAt(0);
		assertEquals("Mobile", ((TextView) row.findViewById(R.id.textPhoneType)).getText().toString());
		// The stored "91 234 567" is shown with its spaces removed.
		assertEquals("91234567", ((TextView) row.findViewById(R.id.textPhoneNumber)).getText().toString());
		row.findViewById(R.id.btnCall).performClick();
		Intent call = shadowOf(alice).getNextStartedActivity();
		assertEquals(KeypadActivity.class.getName(), call.getComponent().getClassName());
		keypad.newIntent(call);
		// The digits 91234567 get 84 in front, the code of the saved Vietnam (+84), not the
		// login's +65: "84" + "91234567".
		assertEquals("8491234567", ((TextView) keypad.get().findViewById(R.id.editPhoneNumber)).getText().toString());

		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		ContactsViewActivity bob = open(ContactsViewActivity.class, shadowOf(main).getNextStartedActivity());
		((LinearLayout) bob.findViewById(R.id.llPhoneDetails)).getChildAt(0).findViewById(R.id.btnSms).performClick();
		SmsSendingActivity sms = open(SmsSendingActivity.class, shadowOf(bob).getNextStartedActivity());
		// The recipient is written as name<number>, followed by a comma; "+44 20 7946 0000" loses
		// its spaces and keeps its plus sign.
		assertEquals("Bob<+442079460000>,", ((TextView) sms.findViewById(R.id.actNumber)).getText().toString());
	}

	@Test
	public void listKeepsItsRowsWhileContactsReload() throws Exception {
		Host.addContact("Alice", "91 234 567");
		Host.addContact("Bob", "91 234 568");
		ActivityController<ContactsMainActivity> main = Robolectric.buildActivity(ContactsMainActivity.class).setup();
		ListView list = main.get().findViewById(R.id.listContacts);
		Host.waitFor(() -> list.getAdapter() != null);
		// A contact added elsewhere; the list is shown again and reads the contacts anew.
		Host.addContact("Dave", "91 234 569");
		// Pausing and resuming makes the screen read the contacts again.
		main.pause().resume();
		// The serial executor runs one task at a time, in order. The latch therefore opens only
		// after the work queued ahead of it has finished. The main looper has not been idled, so
		// any result that was posted back has not been applied yet.
		CountDownLatch read = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(read::countDown);
		read.await();
		// Read, but not yet in the list: its last row is still Bob's.
		assertEquals("Bob", name(list, list.getAdapter().getCount() - 1));
		// Idling the main looper delivers the reloaded rows, with Dave as the third row.
		Host.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Dave", name(list, 2));
	}

	/**
	 * Builds a fresh row through the adapter (with no view to reuse), so it works without the
	 * ListView having laid out any children.
	 */
	private static String name(ListView list, int position) {
		View item = list.getAdapter().getView(position, null, list);
		return ((TextView) item.findViewById(R.id.textName)).getText().toString();
	}

	/**
	 * Checks that the intent targets cls before building that screen through the full setup
	 * lifecycle. A wrong target therefore fails as an assertion, not as a cast error.
	 */
	private static <T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
