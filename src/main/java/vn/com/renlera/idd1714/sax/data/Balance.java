/*
 * Holds the outcome of a balance request: parameter prefixes to send, result codes to compare
 * against, and the balance and date fields that a response fills in through setters. No setter
 * checks or converts its value.
 */
package vn.com.renlera.idd1714.sax.data;

public class Balance {

	/** Parameters **/
	public final static String	PARAM_SYSTEM_ID		        = "systemid=";
	/**
	 * Each prefix ends in '=', so a value appended to it forms a name=value pair; for example,
	 * PARAM_NUMBER followed by 123 gives n=123.
	 */
	public final static String	PARAM_USERNAME		        = "u=";
	public final static String	PARAM_PASSWORD		        = "p=";
	public final static String	PARAM_CARD_ID				= "cardid=";
	public final static String	PARAM_NUMBER				= "n=";
	
	/** Result Code **/
	public final static int		RESULT_CONNECTION_ERROR							= -2;
	/**
	 * A new object holds this -1 until setResultCode runs, and the setter accepts any int, not
	 * only these constants.
	 */
	public final static int 	RESULT_CODE_UNKNOWN								= -1;
	public final static int		RESULT_CODE_BALANCE_REQUEST_FAILED				= 3000;
	public final static int		RESULT_CODE_BALANCE_REQUEST_SUCCESSFUL			= 3001;
	public final static int		RESULT_CODE_LOGIN_FAILED						= 3002;
	
	/** Data **/
	private int					resultCode		= RESULT_CODE_UNKNOWN;
	private String				resultMsg		= null;
	/**
	 * The balance and both dates are kept as the raw strings handed to the setters, with no
	 * parsing or format check.
	 */
	private String				balance			= null;
	private String				ddiNumber		= null;
	private String				ddiExpiryDate	= null;
	private String				expiryDate		= null;
	
	public int getResultCode() {
		return resultCode;
	}
	
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	
	public String getResultMsg() {
		return resultMsg;
	}
	
	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
	
	public String getBalance() {
		return balance;
	}
	
	public void setBalance(String balance) {
		this.balance = balance;
	}
	
	public String getDdiNumber() {
		return ddiNumber;
	}
	
	public void setDdiNumber(String ddiNumber) {
		this.ddiNumber = ddiNumber;
	}
	
	public String getDdiExpiryDate() {
		return ddiExpiryDate;
	}
	
	public void setDdiExpiryDate(String ddiExpiryDate) {
		this.ddiExpiryDate = ddiExpiryDate;
	}
	
	public String getExpiryDate() {
		return expiryDate;
	}
	
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
}
