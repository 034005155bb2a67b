package vn.com.renlera.idd1714;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import contacts.ContactsProvider;
import vn.com.renlera.idd1714.activities.LoginActivity;
import vn.com.renlera.idd1714.service.CCallService;

/** What Android does for the app at install and run time, done by the tests as its host. */
public final class Host {

	/** The stand-in server's seed account, as the login screen takes it (Singapore, +65). */
	public static final String NUMBER = "91234567";
	/**
	 * The country code without its plus, then the number: "65" + "91234567" = "6591234567".
	 */
	public static final String USER = "65" + NUMBER;
	public static final String PASSWORD = "secret1";

	/** Grants the manifest's permissions and registers the contacts stand-in. */
	public static void install() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Grants every permission the manifest requests, so the app's runtime permission checks
		// pass.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
				app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// After this, ContentResolver calls on this authority reach ContactsProvider.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
	}

	/** Adds a contact with its phone numbers (type mobile) to the contacts stand-in. */
	public static void addContact(String name, String... numbers) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// A contact given no numbers gets only this row.
		Uri contact = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(ContactsContract.Contacts.CONTENT_URI, values);
		for (String number : numbers) {
			// A new ContentValues, so the contact's DISPLAY_NAME is not sent with its phone rows.
			values = new ContentValues();
			// Links the phone row to the contact through the id at the end of the URI that insert
			// returned.
			values.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contact.getLastPathSegment());
			values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
			values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			RuntimeEnvironment.getApplication().getContentResolver()
					.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
		}
	}

	/** Runs the main looper until the condition holds; AsyncTasks work on real threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 20 seconds with an AssertionError, so a condition that never holds fails
		// the test instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs the work posted to the main thread, such as results from background threads,
			// before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Leaves time for the background threads before the looper is idled again.
			Thread.sleep(20);
		}
	}

	/** Opens the login screen and waits for its card list. */
	public static LoginActivity openLogin() throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login button is only enabled once the card list has loaded.
		waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
		return login;
	}

	/** Logs the seed account in as a user does; returns the intent of the screen opened next. */
	public static Intent login(boolean remember) throws InterruptedException {
		return login(NUMBER, PASSWORD, remember);
	}

	/** Logs a Singapore (+65) account in as a user does; returns the intent of the next screen. */
	public static Intent login(String number, String password, boolean remember)
			throws InterruptedException {
		return login("+65", number, password, remember);
	}

	/** Logs an account in as a user does, with the country code the picker sets. */
	public static Intent login(String countryCode, String number, String password,
			boolean remember) throws InterruptedException {
		LoginActivity login = openLogin();
		((TextView) login.findViewById(R.id.txtCountryCode)).setText(countryCode);
		((EditText) login.findViewById(R.id.editMobileNumber)).setText(number);
		((EditText) login.findViewById(R.id.editPassword)).setText(password);
		((CheckBox) login.findViewById(R.id.checkRememberMe)).setChecked(remember);
		// A refused or failed login never finishes the screen, so the wait below then times out.
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(login::isFinishing);
		// Consumes the started intent, so a later getNextStartedActivity on this screen does not
		// see it again.
		return shadowOf(login).getNextStartedActivity();
	}

	/** Hands the real CCallService's binder to bindService, as Android does. */
	public static CCallService bindCCallService() {
		Application app = RuntimeEnvironment.getApplication();
		// Only created, never started; the caller must call onDestroy to stop it.
		CCallService service = Robolectric.buildService(CCallService.class).create().get();
		// From here on, bindService with this intent gets this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, CCallService.class), new ComponentName(app, CCallService.class),
				service.onBind(null));
		return service;
	}
}
