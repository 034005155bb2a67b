/*
 * Robolectric tests for signing in and the screens around it, against the server at
 * Constants.URL_BASE. type and fill enter form text. send clicks a button and waits for the first
 * toast after a reset. done enters a code in the verification dialog and waits for the reply's
 * toast. code reads the last code the server has listed for a user. The forgot-password and
 * register flows use them in order: send, which opens the code dialog, then code, then done.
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
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vn.com.renlera.idd1714.activities.CountrySelectDialog;
import vn.com.renlera.idd1714.activities.ForgotPasswordActivity;
import vn.com.renlera.idd1714.activities.KeypadActivity;
import vn.com.renlera.idd1714.activities.LoginActivity;
import vn.com.renlera.idd1714.activities.RegisterActivity;
import vn.com.renlera.idd1714.core.App;
import vn.com.renlera.idd1714.core.Constants;
import vn.com.renlera.idd1714.core.Session;
import vn.com.renlera.idd1714.service.CCallService;

/** Log in, remembered login, country picker, forgot password and register. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/** Forgot password and register refuse these forms: number, password, confirm, e-mail, toast. */
	private static final String[][] CHECKS = {
			{ "", "secret9", "secret9", "a@b.example", "Please enter a mobile number." },
			{ "81110000", "", "secret9", "a@b.example", "Please enter a password." },
			{ "81110000", "abc12", "abc12", "a@b.example", "Password length must between 6 to 16." },
			{ "81110000", "secret9", "", "a@b.example", "Please confirm the password." },
			{ "81110000", "secret9", "secret8", "a@b.example", "The passwords do not match." },
			{ "81110000", "secret9", "secret9", "", "Please enter an email address." },
			{ "81110000", "secret9", "secret9", "a@b", "Please enter a valid email address." } };

	/**
	 * Taken when each test instance is created, after the runner has set up the application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.install();
	}

	@Test
	public void logInFillsTheSessionSavesThePrefsAndOpensTheKeypad() throws Exception {
		// login(true) returns the intent of the next screen, which must be the keypad.
		assertEquals(KeypadActivity.class.getName(), Host.login(true).getComponent().getClassName());

		// Logging in also starts CCallService.
		assertEquals(CCallService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		Session session = ((App) app).getSession();
		assertEquals(Host.USER, session.getUsername());
		assertEquals("6591234567", session.getCallerNumber());
		assertArrayEquals(new String[] { "6598765432" }, session.getCallForwardNumbers());
		assertEquals("12.50", session.getBalance());
		assertEquals("+6531234567", session.getDdiNumber());
		assertEquals("https://support.provider.example/", session.getSupportURL());
		assertEquals("https://did.provider.example/buy", session.getDIDUrl());
		assertEquals("1", session.getCardId());
		SharedPreferences prefs = app.getSharedPreferences("IDD1714", 0);
		assertTrue(prefs.getBoolean("RememberMe", false));
		assertEquals(Host.PASSWORD, prefs.getString("Password", null));
		// Remember-me saves the password and the country code "+65".
		assertEquals("+65", prefs.getString("CountryCode", null));
	}

	@Test
	public void logInRefusesEmptyOrShortInputAndAWrongPassword() throws Exception {
		LoginActivity login = Host.openLogin();
		// These are refused locally with the toast shown at once, ending in "!" unlike the other
		// screens. No dialog at all means no request was sent.
		String[][] checks = { { "", Host.PASSWORD, "Please enter a mobile number!" },
				{ Host.NUMBER, "", "Please enter a password!" },
				{ Host.NUMBER, "abc12", "Password length must between 6 to 16." } };
		for (String[] check : checks) {
			type(login, R.id.editMobileNumber, check[0]);
			type(login, R.id.editPassword, check[1]);
			login.findViewById(R.id.btnLogin).performClick();
			assertEquals(check[2], ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowDialog.getLatestDialog());

		// The number left from the last case is the seed number, so only the password is wrong and
		// the server refuses it; the screen stays open.
		type(login, R.id.editPassword, "wrong99");
		assertEquals("Wrong number or password.", send(login, R.id.btnLogin));
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void rememberedLoginGoesStraightToTheKeypad() throws Exception {
		// The keypad is created from the intent the login returned, as the app would open it; the
		// next login screen then takes the remembered path.
		Robolectric.buildActivity(KeypadActivity.class, Host.login(true)).create();
		Session session = ((App) app).getSession();
		// These fields and the started services are cleared so that the checks below prove the
		// remembered login fills them again.
		session.setRegisterNumber(null);
		session.setDefaultCountryCode(null);
		session.setCallForwardNumbers(null);
		session.setCardList(null);
		session.setBalance(null);
		shadowOf(app).clearStartedServices();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		// The remembered login finishes the screen without any click.
		assertTrue(login.isFinishing());
		assertEquals(KeypadActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(CCallService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(Host.USER, session.getUsername());
		assertArrayEquals(new String[] { "6598765432" }, session.getCallForwardNumbers());
		assertEquals("12.50", session.getBalance());
		assertEquals("IDD1714 Silver", session.getCardList().get(1).getName());
		assertEquals("[English, Vietnamese]", session.getCardList().get(0).getLanguages().toString());
	}

	@Test
	public void countryPickerSetsTheCountryNameAndCode() throws Exception {
		LoginActivity login = Host.openLogin();
		assertPicker(login);
		// The forgot-password screen has the same picker; it is opened here with an empty number.
		assertPicker(openForgotPassword(login, ""));
	}

	@Test
	public void forgotPasswordResetsThePassword() throws Exception {
		ForgotPasswordActivity forgot = openForgotPassword(Host.openLogin(), "81110000");
		// The number typed on the login screen is carried over, along with the +65 code.
		assertEquals("81110000", ((TextView) forgot.findViewById(R.id.editMobileNumber)).getText().toString());
		assertEquals("+65", ((TextView) forgot.findViewById(R.id.txtCountryCode)).getText().toString());
		fill(forgot, "81110000", "newpass3", "newpass3", "user3@provider.example");

		assertEquals("A verification code has been sent to you.", send(forgot, R.id.btnForgotPassword));
		// The code is looked up under the full user, country code followed by the number.
		assertEquals("Your password has been reset.", done(code("6581110000")));

		assertTrue(forgot.isFinishing());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(forgot).getNextStartedActivity().getComponent().getClassName());
		// A fresh login with the new password reaches the keypad.
		assertEquals(KeypadActivity.class.getName(),
				Host.login("81110000", "newpass3", false).getComponent().getClassName());
	}

	@Test
	public void forgotPasswordRefusesBadInputAndAWrongCode() throws Exception {
		ForgotPasswordActivity forgot = openForgotPassword(Host.openLogin(), "");
		assertChecks(forgot, R.id.btnForgotPassword);

		fill(forgot, "81110000", "secret9", "secret9", "user3@provider.example");
		assertEquals("A verification code has been sent to you.", send(forgot, R.id.btnForgotPassword));
		String code = code("6581110000");
		assertEquals("Invalid verification code.",
				done((code.charAt(0) == '0' ? "1" : "0") + code.substring(1)));
		assertFalse(forgot.isFinishing());
	}

	@Test
	public void registerCreatesAnAccountThatLogsIn() throws Exception {
		RegisterActivity register = openRegister();
		Spinner languages = register.findViewById(R.id.spinnerChooseLanguage);
		// The languages load asynchronously, so the test waits for the adapter.
		Host.waitFor(() -> languages.getAdapter() != null);
		assertEquals("Vietnamese", languages.getAdapter().getItem(1).toString());
		fill(register, "84440000", "newpass6", "newpass6", "new6@provider.example");
		type(register, R.id.editAddress, "1 Orchard Road");

		assertEquals("A verification code has been sent to you.", send(register, R.id.btnRegister));
		assertEquals("Registration successful.", done(code("6584440000")));

		assertTrue(register.isFinishing());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		assertEquals(KeypadActivity.class.getName(),
				Host.login("84440000", "newpass6", false).getComponent().getClassName());
	}

	@Test
	public void registerRefusesBadInputAndAnExistingNumber() throws Exception {
		RegisterActivity register = openRegister();
		assertChecks(register, R.id.btnRegister);

		fill(register, Host.NUMBER, "secret9", "secret9", "a@b.example");
		assertEquals("This number is already registered.", send(register, R.id.btnRegister));
		// A progress dialog was shown, so the request did reach the server, which refused it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	/** Opens the screen's picker twice: Vietnam, then the Singapore row in front. */
	private static void assertPicker(Activity activity) {
		TextView name = activity.findViewById(R.id.editSelectCountry);
		TextView code = activity.findViewById(R.id.txtCountryCode);
		List<String> countries = ((App) activity.getApplication()).getSession().getCountryCode();
		name.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CountrySelectDialog);
		ListView list = dialog.findViewById(R.id.listCountry);
		ListAdapter rows = list.getAdapter();
		assertEquals("Singapore (+65)", rows.getItem(0));
		int b = 1;
		while (countries.get(b - 1).startsWith("A"))
			b++;
		assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE),
				Arrays.asList(header(list, 0).getVisibility(), header(list, 1).getVisibility(),
						header(list, 2).getVisibility(), header(list, b).getVisibility()));
		assertEquals("B", header(list, b).getText().toString());

		int vietnam = countries.indexOf("Vietnam (+84)") + 1;
		list.performItemClick(rows.getView(vietnam, null, list), vietnam, vietnam);
		// The name keeps the space that stood before the parenthesis, unlike the Singapore row in
		// front.
		assertEquals("Vietnam ", name.getText().toString());
		assertEquals("+84", code.getText().toString());
		assertFalse(dialog.isShowing());

		name.performClick();
		list = ShadowDialog.getLatestDialog().findViewById(R.id.listCountry);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("Singapore", name.getText().toString());
		assertEquals("+65", code.getText().toString());
	}

	/**
	 * The letter header view of a freshly built row.
	 */
	private static TextView header(ListView list, int position) {
		return list.getAdapter().getView(position, null, list).findViewById(R.id.text_first_char_hint);
	}

	/** Each form of CHECKS gives its toast and sends nothing. */
	private static void assertChecks(Activity activity, int button) {
		// Each refusal toast is read right after the click, with no waiting. The final null check
		// shows that no request dialog was opened.
		for (String[] check : CHECKS) {
			fill(activity, check[0], check[1], check[2], check[3]);
			activity.findViewById(button).performClick();
			assertEquals(check[4], ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * The number is typed on the login screen before the click, so that it travels with the intent
	 * to the forgot-password screen.
	 */
	private static ForgotPasswordActivity openForgotPassword(LoginActivity login, String number) {
		type(login, R.id.editMobileNumber, number);
		login.findViewById(R.id.btnForgotPassword).performClick();
		return Robolectric.buildActivity(ForgotPasswordActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
	}

	private static RegisterActivity openRegister() throws InterruptedException {
		LoginActivity login = Host.openLogin();
		login.findViewById(R.id.btnRegister).performClick();
		return Robolectric.buildActivity(RegisterActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The forgot-password and register screens use the same field ids.
	 */
	private static void fill(Activity activity, String number, String password, String confirm,
			String email) {
		type(activity, R.id.editMobileNumber, number);
		type(activity, R.id.editPassword, password);
		type(activity, R.id.editConfirmPassword, confirm);
		type(activity, R.id.editEmail, email);
	}

	/** Clicks the button and returns the toast of the request it sends. */
	private static String send(Activity activity, int button) throws InterruptedException {
		// The reset makes the wait end only on a toast shown after this click, not on an earlier
		// validation toast.
		ShadowToast.reset();
		activity.findViewById(button).performClick();
		Host.waitFor(() -> ShadowToast.shownToastCount() > 0);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Enters the code in the code dialog, presses Done and returns the toast of the reply. */
	private static String done(String code) throws InterruptedException {
		// The code dialog must be the latest dialog and still showing.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.editVerificationCode)).setText(code);
		ShadowToast.reset();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> ShadowToast.shownToastCount() > 0);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The last verification code the stand-in "sent" to the user. */
	private static String code(String user) throws Exception {
		// Reads the outbox page line by line. Each line is the user, a space, then the code; the
		// last match wins, and null is returned if there is none. For user "6581110000", the line
		// "6581110000 123456" gives "123456".
		String code = null;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				new URL(Constants.URL_BASE + "outbox").openStream()))) {
			for (String line; (line = in.readLine()) != null;)
				if (line.startsWith(user + " "))
					code = line.substring(user.length() + 1);
		}
		return code;
	}
}
