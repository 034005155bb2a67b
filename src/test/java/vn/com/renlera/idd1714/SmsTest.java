/*
 * Drives the SMS screens under Robolectric from start to finish. It covers the composer
 * SmsSendingActivity and its contact picker, the conversation list SmsReceiverActivity, a single
 * conversation SmsMainActivity, and the delivery results that CCallService writes back. Each test
 * seeds data through store, or through send, which types into the composer itself. It then checks
 * both the visible rows, read through row, and the database through DbAdapter, opening and closing
 * it around every read. Tests that need CCallService call startService first. It waits for one
 * more "sms" broadcast and for the database to be closed, so later reads do not overlap the
 * service's delivery pass.
 */
package vn.com.renlera.idd1714;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vn.com.renlera.idd1714.activities.SmsContactsActivity;
import vn.com.renlera.idd1714.activities.SmsMainActivity;
import vn.com.renlera.idd1714.activities.SmsReceiverActivity;
import vn.com.renlera.idd1714.activities.SmsSendingActivity;
import vn.com.renlera.idd1714.core.App;
import vn.com.renlera.idd1714.core.Constants;
import vn.com.renlera.idd1714.data.SMSReceiver;
import vn.com.renlera.idd1714.data.SMSRecord;
import vn.com.renlera.idd1714.database.DbAdapter;
import vn.com.renlera.idd1714.service.CCallService;

/** New SMS, conversations, a conversation, delivery reports. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	/**
	 * OTHER matches no added contact. It stays a bare number in the composer and is shown with a
	 * leading "+" in the conversation list, while ALICE and BOB resolve to contact names.
	 */
	private static final String ALICE = "6598765432", BOB = "6591112222", OTHER = "6593334444";
	/**
	 * Fixed send time in milliseconds. Tests add 300000 (5 minutes) or 600000 (10 minutes) so
	 * messages have distinct, known times.
	 */
	private static final long T = 1000000000000L;
	/**
	 * Ids read from a conversation-list row, in the order row joins them: name or number, latest
	 * text, send date.
	 */
	private static final int[] CONVERSATION = { R.id.txtNameNumber, R.id.txtSmsDetail, R.id.txtSendDate };
	/**
	 * Ids read from a message row of a conversation. The first one shows the result message, e.g.
	 * "Delivered" or the send toast text.
	 */
	private static final int[] MESSAGE = { R.id.messagedetail_row_name, R.id.messagedetail_row_text,
			R.id.messagedetail_row_date };

	/**
	 * Set only by startService and ended in tearDown; it stays null in tests that never start the
	 * service.
	 */
	private CCallService mService;

	@Before
	public void setUp() throws Exception {
		Host.install();
		// The contact is stored with "+" and spaces while ALICE is plain digits, yet the
		// assertions expect the screens to resolve ALICE to that contact.
		Host.addContact("Alice", "+65 9876 5432");
		Host.addContact("Bob 2", BOB);
		Host.login(false);
	}

	@After
	public void tearDown() {
		if (mService != null)
			mService.onDestroy();
	}

	@Test
	public void newSmsGoesToEachRecipient() throws Exception {
		// windowFocusChanged(true) matters because AutoCompleteTextView only shows its suggestion
		// popup when the view and its window both have focus.
		SmsSendingActivity composer = Robolectric.buildActivity(SmsSendingActivity.class).setup()
				.windowFocusChanged(true).get();
		MultiAutoCompleteTextView to = composer.findViewById(R.id.actNumber);
		EditText text = composer.findViewById(R.id.sendDetail);

		to.requestFocus();
		// Typing "Ali" at the cursor filters the contacts. Choosing suggestion 0 replaces the
		// fragment with name<number> plus the comma that ends every recipient.
		to.getText().insert(to.getSelectionEnd(), "Ali");
		Host.waitFor(to::isPopupShowing);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(0);
		assertEquals("Alice<+6598765432>,", to.getText().toString());

		composer.findViewById(R.id.imgAddContact).performClick();
		// Robolectric does not pass results between activities by itself. The picker is built from
		// the captured intent, and its result is handed back through receiveResult.
		ShadowActivity.IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
		SmsContactsActivity picker = Robolectric.buildActivity(SmsContactsActivity.class, pick.intent).setup().get();
		ExpandableListView contacts = picker.findViewById(R.id.listReceiver);
		// With group 0 collapsed, flat position 0 is group 0, 1 is group 1 and 2 is group 1's
		// first child. That pick finishes the picker and adds BOB under its contact name.
		contacts.expandGroup(1);
		contacts.performItemClick(null, 2, 0);
		assertTrue(picker.isFinishing());
		shadowOf(composer).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		// OTHER is typed bare; moving focus to the text field is what makes the composer close it
		// with a comma.
		to.append(OTHER);
		text.requestFocus();
		assertEquals("Alice<+6598765432>,Bob 2<6591112222>," + OTHER + ",", to.getText().toString());

		// The edit dialog lists the three recipients. Clicking item 2 (OTHER) and confirming
		// removes it, and idling the main looper lets the field update before it is read.
		composer.btnEditContact_onClick(null);
		AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(edit).clickOnItem(2);
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Alice<+6598765432>,Bob 2<6591112222>,", to.getText().toString());

		text.setText("Hello");
		// The counter reads as characters left, then parts in brackets: "Hello" uses 5 of 160,
		// giving "155(1)". The 7-character reply later gives "153(1)".
		assertEquals("155(1)", ((TextView) composer.findViewById(R.id.txtDetailLength)).getText().toString());
		composer.findViewById(R.id.btnSendSms).performClick();
		// A successful send finishes the composer, toasts how many numbers were sent to, and opens
		// the conversation list.
		Host.waitFor(composer::isFinishing);

		assertEquals("Message sent to 2 numbers.", ShadowToast.getTextOfLatestToast());
		assertEquals(SmsReceiverActivity.class.getName(),
				shadowOf(composer).getNextStartedActivity().getComponent().getClassName());
		// Each recipient gets its own conversation, in the order picked, holding one "Hello"
		// record. Its SMS id is then looked up at the delivery endpoint, which must report that
		// recipient's number.
		DbAdapter db = App.getDbAdapter().open();
		SMSReceiver[] receivers = db.getSMSReceiverRecords();
		assertEquals(2, receivers.length);
		for (SMSReceiver receiver : receivers) {
			SMSRecord[] sms = db.getAllSMSRecords(receiver.getId());
			assertEquals(1, sms.length);
			assertEquals("Hello", sms[0].getContent());
			assertTrue(delivery(sms[0].getSmsId()).contains("Delivered to " + receiver.getNumber()));
		}
		assertEquals(ALICE, receivers[0].getNumber());
		assertEquals(BOB, receivers[1].getNumber());
		db.close();

		// A number sent on its own later is added as a third conversation, after the two existing
		// ones.
		send(OTHER, "Typed");
		db = App.getDbAdapter().open();
		receivers = db.getSMSReceiverRecords();
		assertEquals(OTHER, receivers[2].getNumber());
		assertTrue(delivery(db.getAllSMSRecords(receivers[2].getId())[0].getSmsId())
				.contains("Delivered to " + OTHER));
		db.close();
	}

	@Test
	public void newSmsNeedsRecipientsAndText() throws Exception {
		SmsSendingActivity composer = Robolectric.buildActivity(SmsSendingActivity.class).setup().get();
		View send = composer.findViewById(R.id.btnSendSms);
		// Captured so that assertSame can prove that neither refused send opened a dialog.
		Dialog before = ShadowDialog.getLatestDialog();

		// Empty recipients are refused before the text is checked, so the two toasts appear in
		// this order.
		send.performClick();
		assertEquals("Please input recipient contact number.", ShadowToast.getTextOfLatestToast());
		((TextView) composer.findViewById(R.id.actNumber)).setText(ALICE + ",");
		send.performClick();
		assertEquals("Please input message.", ShadowToast.getTextOfLatestToast());
		assertSame(before, ShadowDialog.getLatestDialog());

		composer.findViewById(R.id.imgAddContact).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
		SmsContactsActivity picker = Robolectric.buildActivity(SmsContactsActivity.class, pick.intent).setup().get();
		// Backing out of the picker returns no contact, so the recipient already typed is left
		// untouched.
		picker.onBackPressed();
		shadowOf(composer).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(ALICE + ",", ((TextView) composer.findViewById(R.id.actNumber)).getText().toString());
	}

	@Test
	public void conversationsListOneRowPerNumber() throws Exception {
		SmsReceiverActivity list = Robolectric.buildActivity(SmsReceiverActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.listReceiver);
		View tab = list.findViewById(R.id.btnSms);
		// Waiting for the tab button to become enabled marks the end of the first load; with no
		// data, the empty-list text is visible.
		Host.waitFor(tab::isEnabled);
		assertEquals(View.VISIBLE, list.findViewById(R.id.txt_empty_sms).getVisibility());

		// Two messages to ALICE and one to OTHER give two rows, each showing its newest message.
		// ALICE's row, at T+600000, comes before OTHER's, at T+300000.
		String alice = store(ALICE, "Hi", T, "1", "Delivered");
		store(ALICE, "Lunch?", T + 600000, "1", "Delivered");
		String other = store(OTHER, "Call me", T + 300000, "1", "Delivered");
		// This broadcast makes the list reload. The wait also requires two rows, because the tab
		// may still be enabled from the earlier load.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("SMSUpdateBroadcast"));
		Host.waitFor(() -> tab.isEnabled() && rows.getAdapter().getCount() == 2);

		assertEquals(View.GONE, list.findViewById(R.id.txt_empty_sms).getVisibility());
		assertEquals("Alice|Lunch?|" + date(T + 600000), row(rows, 0, CONVERSATION));
		assertEquals("+" + OTHER + "|Call me|" + date(T + 300000), row(rows, 1, CONVERSATION));

		// Tapping a row opens SmsMainActivity with the conversation id and the number exactly as
		// stored, in the "id" and "number" extras.
		rows.performItemClick(null, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(SmsMainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(alice, open.getStringExtra("id"));
		assertEquals(ALICE, open.getStringExtra("number"));

		// A long press on row 1 asks before deleting. Confirming removes OTHER's conversation
		// record and all its messages.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete conversation and all its content?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> tab.isEnabled() && rows.getAdapter().getCount() == 1);
		assertEquals("Alice|Lunch?|" + date(T + 600000), row(rows, 0, CONVERSATION));
		DbAdapter db = App.getDbAdapter().open();
		assertEquals(0, db.getAllSMSRecords(other).length);
		assertEquals(1, db.getSMSReceiverRecords().length);
		db.close();
	}

	@Test
	public void conversationTappedWhileTheListReloads() throws Exception {
		store(ALICE, "Hi", T, "1", "Delivered");
		store(OTHER, "Call me", T, "1", "Delivered");
		SmsReceiverActivity list = Robolectric.buildActivity(SmsReceiverActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.listReceiver);
		Host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		// Long-press row 0 (ALICE) and confirm. runOneTask then runs a single main-looper task, so
		// a reload is under way but has not reached the adapter yet.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // "Yes": Alice's conversation goes, the list reloads
		// SERIAL_EXECUTOR runs one task at a time in order. Once this countdown runs, anything
		// queued on it earlier, such as the reload's background work, has finished.
		CountDownLatch reloaded = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(reloaded::countDown);
		reloaded.await(); // the reload ends while the screen still shows both rows
		// The screen still shows OTHER at position 1. Tapping it must open OTHER's conversation
		// even though the reloaded data now has only one row.
		rows.performItemClick(null, 1, 1);
		assertEquals(OTHER, shadowOf(list).getNextStartedActivity().getStringExtra("number"));
		Host.waitFor(() -> rows.getAdapter().getCount() == 1);
	}

	@Test
	public void conversationShowsItsMessagesTakesRepliesAndDeletes() throws Exception {
		// Both messages go to ALICE, and the database keeps one conversation for them, as checked
		// below. The screen lists "Hi" at T before "Lunch?" at T+600000.
		String alice = store(ALICE, "Lunch?", T + 600000, "1", "Delivered");
		store(ALICE, "Hi", T, "1", "Delivered");
		startService();
		SmsMainActivity chat = openConversation(alice, ALICE);
		ListView messages = chat.findViewById(R.id.smsList);
		assertEquals("Alice", ((TextView) chat.findViewById(R.id.textTitle)).getText().toString());
		assertEquals("Delivered|Hi|" + date(T), row(messages, 0, MESSAGE));
		assertEquals("Delivered|Lunch?|" + date(T + 600000), row(messages, 1, MESSAGE));

		Dialog before = ShadowDialog.getLatestDialog();
		chat.findViewById(R.id.btnSendSms).performClick();
		assertEquals("Please input message.", ShadowToast.getTextOfLatestToast());
		assertSame(before, ShadowDialog.getLatestDialog());
		((TextView) chat.findViewById(R.id.editSmsDetail)).setText("See you");
		assertEquals("153(1)", ((TextView) chat.findViewById(R.id.txtDetailLength)).getText().toString());
		// The reply becomes a third row whose status is the send toast text rather than
		// "Delivered". Its date is not compared because it is the current time.
		chat.findViewById(R.id.btnSendSms).performClick();
		Host.waitFor(() -> messages.getAdapter().getCount() == 3);
		assertEquals("Message sent to 1 number.|See you", row(messages, 2, MESSAGE[0], MESSAGE[1]));
		DbAdapter db = App.getDbAdapter().open();
		assertEquals(1, db.getSMSReceiverRecords().length);
		assertEquals(3, db.getAllSMSRecords(alice).length);
		db.close();

		// Building row 0 afresh from the adapter and long-pressing it asks to delete "Hi". After
		// that, "Lunch?" becomes row 0 both on screen and in the database.
		messages.getAdapter().getView(0, null, messages).performLongClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete message?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> messages.getAdapter().getCount() == 2);
		assertEquals("Delivered|Lunch?", row(messages, 0, MESSAGE[0], MESSAGE[1]));
		db = App.getDbAdapter().open();
		assertEquals("Lunch?", db.getAllSMSRecords(alice)[0].getContent());
		assertEquals(2, db.getAllSMSRecords(alice).length);
		db.close();
	}

	@Test
	public void lastMessageDeletedLeavesAnEmptyConversation() throws Exception {
		String alice = store(ALICE, "Hi", T, "1", "Delivered");
		startService();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmsMainActivity.class)
				.putExtra("id", alice).putExtra("number", ALICE);
		// The controller is kept so the screen can be paused and resumed after the delete.
		ActivityController<SmsMainActivity> chat = Robolectric.buildActivity(SmsMainActivity.class, intent).setup();
		ListView messages = chat.get().findViewById(R.id.smsList);
		messages.getAdapter().getView(0, null, messages).performLongClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the only message is deleted, a pause and resume must leave zero rows rather than
		// showing the removed one.
		chat.pause().resume();
		assertEquals(0, messages.getAdapter().getCount());
	}

	@Test
	public void replyWithAPasswordOfUrlCharacters() throws Exception {
		String alice = store(ALICE, "Hi", T, "1", "Delivered");
		// The new login password holds "&" and "+", which have special meaning in a URL query. The
		// reply only succeeds if they reach the server intact.
		Host.login("85550000", "r&d+pass", false);
		startService();
		SmsMainActivity chat = openConversation(alice, ALICE);
		((TextView) chat.findViewById(R.id.editSmsDetail)).setText("See you");
		int toasts = ShadowToast.shownToastCount();
		chat.findViewById(R.id.btnSendSms).performClick();
		Host.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("Message sent to 1 number.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deliveryReportsUpdateTheMessages() throws Exception {
		// ALICE ends with code 1 "Delivered" and "12345" with code 2 as not a phone number. OTHER
		// is stored with code 32001 and must keep that status through the check.
		send(ALICE, "Ping");
		send("12345", "Short");
		String other = store(OTHER, "Lost", T, "32001", "Message sent to 1 number.");
		// The first delivery check runs here, before the statuses are read.
		startService();
		DbAdapter db = App.getDbAdapter().open();
		String alice = db.getSMSReceiverRecords()[0].getId();
		assertEquals("1 Delivered", status(db.getAllSMSRecords(alice)[0]));
		assertEquals("2 Undelivered: 12345 is not a phone number.",
				status(db.getAllSMSRecords(db.getSMSReceiverRecords()[1].getId())[0]));
		db.close();

		// Binding the conversation starts the service's delivery timer, which asks at once.
		send(ALICE, "Pong");
		// Counting first makes awaitDeliveryCheck wait for the check started by opening the
		// conversation, not for one that already happened.
		int checks = smsBroadcasts();
		SmsMainActivity chat = openConversation(alice, ALICE);
		awaitDeliveryCheck(checks);
		ListView messages = chat.findViewById(R.id.smsList);
		// Row 1 is "Pong", the newer message. Its status turns to "Delivered" once the screen
		// picks up the check's result.
		Host.waitFor(() -> row(messages, 1, MESSAGE[0]).equals("Delivered"));
		db = App.getDbAdapter().open();
		assertEquals("1 Delivered", status(db.getAllSMSRecords(alice)[1]));
		assertEquals("32001 Message sent to 1 number.", status(db.getAllSMSRecords(other)[0]));
		db.close();
	}

	/** Creates CCallService as Android does and waits for its first delivery check to end. */
	private void startService() throws InterruptedException {
		// Counted before binding so the broadcast waited for comes from this service's own first
		// check.
		int checks = smsBroadcasts();
		mService = Host.bindCCallService();
		awaitDeliveryCheck(checks);
	}

	/**
	 * Waits, without running the main looper (whose receivers use the same database), until the
	 * delivery check has broadcast "sms" and closed the database.
	 */
	private static void awaitDeliveryCheck(int checks) throws InterruptedException {
		// Polls every 20 ms and fails after 20 seconds. A new broadcast alone is not enough; the
		// database must also be closed before callers open it.
		long end = System.currentTimeMillis() + 20000;
		while (smsBroadcasts() == checks || App.getDbAdapter().isOpen()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static int smsBroadcasts() {
		// Counts every broadcast so far whose action is "sms"; a count above the earlier one means
		// a new check has broadcast.
		int count = 0;
		for (Object intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray())
			if ("sms".equals(((Intent) intent).getAction()))
				count++;
		return count;
	}

	private static SmsMainActivity openConversation(String id, String number) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmsMainActivity.class)
				.putExtra("id", id).putExtra("number", number);
		SmsMainActivity chat = Robolectric.buildActivity(SmsMainActivity.class, intent).setup().get();
		// Runs whatever the screen posted to the main looper during setup before the caller reads
		// its views.
		shadowOf(Looper.getMainLooper()).idle();
		return chat;
	}

	/** Sends a text to one number typed into the composer. */
	private static void send(String number, String text) throws InterruptedException {
		SmsSendingActivity composer = Robolectric.buildActivity(SmsSendingActivity.class).setup().get();
		((TextView) composer.findViewById(R.id.actNumber)).setText(number);
		((TextView) composer.findViewById(R.id.sendDetail)).setText(text);
		composer.findViewById(R.id.btnSendSms).performClick();
		// The composer finishing is the sign that the send went through.
		Host.waitFor(composer::isFinishing);
	}

	private static String status(SMSRecord record) {
		// E.g. "1 Delivered" for code 1 with message "Delivered".
		return record.getResultCode() + " " + record.getResultMsg();
	}

	/** The texts of the views with these ids in the row at position, joined by "|". */
	private static String row(ListView list, int position, int... ids) {
		// Asking the adapter directly, with no recycled view, reads its current data even if the
		// ListView has not laid out that row. For ids {a, b} showing "Delivered" and "Hi", the
		// result is "Delivered|Hi".
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder texts = new StringBuilder();
		for (int id : ids)
			texts.append(texts.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
		return texts.toString();
	}

	/** Stores a sent message as the screens do; returns its conversation's id. */
	private static String store(String number, String content, long time, String resultCode,
			String resultMsg) {
		// The contact id is empty, as for a number not picked from contacts, and the SMS id is
		// "0". Result code and message are stored as given, so a test can set any delivery state.
		DbAdapter db = App.getDbAdapter().open();
		SMSReceiver receiver = new SMSReceiver();
		receiver.setContactId("");
		receiver.setNumber(number);
		String id = String.valueOf(db.insertSMSReceiver(receiver));
		SMSRecord record = new SMSRecord();
		record.setReceiverId(id);
		record.setContent(content);
		record.setResultCode(resultCode);
		record.setResultMsg(resultMsg);
		record.setSmsId("0");
		record.setSendTime(time);
		db.insertSMSRecord(record);
		db.close();
		// This is the insertSMSReceiver result as a string, the same form the screens pass in the
		// "id" extra.
		return id;
	}

	private static String date(long time) {
		// Rows are compared as strings, so this must match the screens' date format in the default
		// locale and time zone.
		return new SimpleDateFormat("d MMM,yyyy HH:mm").format(new Date(time));
	}

	/** The stand-in's delivery reply for an SMS id of the seed account. */
	private static String delivery(String smsId) throws Exception {
		// Uses the seed account's credentials and card id 1 and returns the raw reply, which
		// callers search for "Delivered to" plus the number.
		URL url = new URL(Constants.URL_BASE + "smsdlr.php?u=" + Host.USER + "&p=" + Host.PASSWORD
				+ "&cardid=1&smsid=" + smsId);
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
