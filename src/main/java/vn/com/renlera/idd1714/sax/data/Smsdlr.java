/*
 * Holds a delivery-report lookup result as two independent pairs. resultCode and resultMsg
 * describe the request itself, while smsId, status and statusMsg describe the message the report
 * is about. Nothing ties the pairs together, so a caller reads each on its own.
 */
package vn.com.renlera.idd1714.sax.data;

public class Smsdlr {

	public static final int RESULT_CODE_UNKNOWN = -1;
	public static final int RESULT_CONNECTION_ERROR = -2;

	/**
	 * Request-level codes span 33000 to 33004, and only 33001 means the lookup succeeded. These
	 * are separate from the small STATUS_CODE values below.
	 */
	public static final int RESULT_CODE_DELIVERY_REQUEST_FAILED = 33000;
	public static final int RESULT_CODE_DELIVERY_REQUEST_SUCCESSFUL = 33001;
	public static final int RESULT_CODE_INVALID_USERNAME = 33002;
	public static final int RESULT_CODE_INVALID_EMAIL = 33003;
	public static final int RESULT_CODE_INVALID_SMSID = 33004;

	/**
	 * Each status constant is a distinct power of two, so each one occupies its own bit. For
	 * example, OR-ing SMSC_SUBMIT and DELIVERY_SUCCESS gives 8 | 1 = 9, and 9 &
	 * STATUS_CODE_DELIVERY_SUCCESS is non-zero.
	 */
	public static final int STATUS_CODE_DELIVERY_SUCCESS = 1;
	public static final int STATUS_CODE_DELIVERY_FAILURE = 2;
	public static final int STATUS_CODE_MESSAGE_BUFFERED = 4;
	public static final int STATUS_CODE_SMSC_SUBMIT = 8;
	public static final int STATUS_CODE_SMSC_REJECT = 16;
	public static final int STATUS_CODE_SMSC_INTERMEDIATE_NOTIFICATIONS = 32;

	public static final String PARAM_USERNAME = "u=";
	public static final String PARAM_PASSWORD = "p=";
	public static final String PARAM_CARD_ID = "cardid=";
	public static final String PARAM_SYSTEM_ID = "systemid=";
	public static final String PARAM_SMS_ID = "smsid=";

	private int resultCode = RESULT_CODE_UNKNOWN;
	private String resultMsg;
	private String smsId;

	/**
	 * status has no initializer, so it is 0 until set. 0 matches none of the status constants.
	 */
	private int status;
	private String statusMsg;

	public int getResultCode() {
		return resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public String getSmsId() {
		return smsId;
	}

	public int getStatus() {
		return status;
	}

	public String getStatusMsg() {
		return statusMsg;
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

	public void setStatus(int status) {
		this.status = status;
	}

	public void setStatusMsg(String statusMsg) {
		this.statusMsg = statusMsg;
	}
}
