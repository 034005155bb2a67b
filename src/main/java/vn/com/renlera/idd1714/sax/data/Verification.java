/*
 * Holds the result of a verification-code request: result code constants, parameter key prefixes,
 * and a result code plus message. These start at RESULT_CODE_UNKNOWN and null.
 */
package vn.com.renlera.idd1714.sax.data;

public class Verification {
	public static final int RESULT_CODE_UNKNOWN = -1;
	public static final int RESULT_CONNECTION_ERROR = -2;

	/**
	 * Server codes lie in 23050 to 23062, and only 23051 means success. -1 and -2 remain for an
	 * unset result and a connection error.
	 */
	public static final int RESULT_CODE_GET_VERIFICATION_CODE_FAILED = 23050;
	public static final int RESULT_CODE_GET_VERIFICATION_CODE_SUCCESSFUL = 23051;
	public static final int RESULT_CODE_INVALID_USERNAME = 23053;
	public static final int RESULT_CODE_INVALID_PASSWORD = 23062;
	public static final int RESULT_CODE_USER_ALREADY_REGISTERED = 23058;

	public static final String PARAM_USERNAME = "u=";
	public static final String PARAM_PASSWORD = "p=";
	public static final String PARAM_EMAIL = "email=";
	public static final String PARAM_SYSTEM_ID = "systemid=";
	/**
	 * Besides the shared credential keys, this request defines imei=, type= and email= prefixes in
	 * the same key= form.
	 */
	public static final String PARAM_IMEI = "imei=";
	public static final String PARAM_TYPE = "type=";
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
