/*
 * Carries the result of a set-language request: an integer result code starting at
 * RESULT_CODE_UNKNOWN, a message starting null, and key prefixes for the request parameters.
 */
package vn.com.renlera.idd1714.sax.data;

public class SetLanguageData {

	public static final int RESULT_CODE_UNKNOWN = -1;
	public static final int RESULT_CONNECTION_ERROR = -2;

	/**
	 * Server codes occupy 11000 to 11003, and 11001 is the only success value. The unset and
	 * connection-error codes, -1 and -2, stay outside this range.
	 */
	public static final int RESULT_CODE_SET_LANGUAGE_FAILED = 11000;
	public static final int RESULT_CODE_SET_LANGUAGE_SUCCESSFUL = 11001;
	public static final int RESULT_CODE_LOGIN_FAILED = 11002;
	public static final int RESULT_CODE_INVALID_LANGUAGE = 11003;

	public static final String PARAM_USERNAME = "u=";
	public static final String PARAM_PASSWORD = "p=";
	public static final String PARAM_SYSTEM_ID = "systemid=";
	public static final String PARAM_LANGUAGE = "language=";
	public static final String PARAM_CARD_ID = "cardid=";

	private int resultCode = RESULT_CODE_UNKNOWN;
	private String resultMsg = null;

	public int getResultCode() {
		return resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
}
