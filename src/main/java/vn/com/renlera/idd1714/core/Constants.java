package vn.com.renlera.idd1714.core;

public class Constants {

	/**
	 * The server's address; setSecondPath() switches it to the second one. Both are settings
	 * (system properties) so that a run can point them at another host.
	 */
	public static String URL_BASE = System.getProperty("idd1714.server",
			"https://m.provider.example/");

	/**
	 * Each script ends with "?" so the first parameter follows directly after it.
	 */
	public static final String SCRIPT_GET_CARD_LIST = "getcardlist.php?";
	public static final String SCRIPT_LOGIN = "login.php?";
	public static final String SCRIPT_REGISTER = "register.php?";
	public static final String SCRIPT_GET_VERIFICATION = "getverification.php?";
	public static final String SCRIPT_FORGOT_PASSWORD = "forgotpassword.php?";
	public static final String SCRIPT_CALLBACK = "callback.php?";
	public static final String SCRIPT_CHECK_BALANCE2 = "checkbalance2.php?";
	public static final String SCRIPT_SMS = "sms.php?";
	public static final String SCRIPT_SMS_DLR = "smsdlr.php?";
	public static final String SCRIPT_SET_CALLER_NUMBER = "setcallernumber.php?";
	public static final String SCRIPT_DELETE_NUMBER = "deletenumber.php?";
	public static final String SCRIPT_CHANGE_PASSWORD = "changepassword.php?";
	public static final String SCRIPT_TOP_UP = "topup.php?";

	/** Dialling prefix of the operator's international service. */
	public static final String IDD1714_NUMBER = "1714";

	/** Follow-me setting of the virtual number: 1 enabled, 0 disabled, 2 unknown. */
	public static int FOLLOW_ME_SETTING = 2;

	/**
	 * Shared by every screen and the service, since nothing here is per instance.
	 */
	public static void changeFollowMeSetting(int setting) {
		FOLLOW_ME_SETTING = setting;
	}

	/**
	 * From here on, every URL built from URL_BASE goes to the second server. Nothing here switches
	 * back.
	 */
	public static void setSecondPath() {
		URL_BASE = System.getProperty("idd1714.server2", "https://m2.provider.example/");
	}
}
