/*
 * Holds the result of sending an SMS: a result code, a message and an smsId, each set through a
 * plain setter. resultMsg and smsId start null, and resultCode starts at RESULT_CODE_UNKNOWN.
 */
package vn.com.renlera.idd1714.sax.data;

public class Sms {

	public static final int RESULT_CODE_UNKNOWN = -1;
	public static final int RESULT_CONNECTION_ERROR = -2;

	/**
	 * Server codes run from 32000 upward, and 32001 is the success value. 32000 is the general
	 * failure, and the higher codes name a specific invalid input.
	 */
	public static final int RESULT_CODE_SMS_FAILED = 32000;
	public static final int RESULT_CODE_SMS_SUCCESS = 32001;
	public static final int RESULT_CODE_INVALID_USERNAME = 32002;
	public static final int RESULT_CODE_INVALID_PASSWORD = 32003;
	public static final int RESULT_CODE_INVALID_SENDER = 32004;
	public static final int RESULT_CODE_INVALID_DESTINATION = 32004;

	public static final String PARAM_USERNAME = "u=";
	public static final String PARAM_PASSWORD = "p=";
	public static final String PARAM_CARD_ID = "cardid=";
	public static final String PARAM_SYSTEM_ID = "systemid=";
	/**
	 * PARAM_FROM, PARAM_TO and PARAM_MSG carry the message-specific keys. They sit alongside the
	 * same u=, p=, cardid= and systemid= keys declared in the other request classes.
	 */
	public static final String PARAM_FROM = "from=";
	public static final String PARAM_TO = "to=";
	public static final String PARAM_MSG = "msg=";

	private int resultCode = RESULT_CODE_UNKNOWN;
	private String resultMsg;
	private String smsId;

	public int getResultCode() {
		return resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public String getSmsId() {
		return smsId;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	public void setSmsId(String smsId) {
		this.smsId = smsId;
	}
}
