/*
 * Holds the parameter prefixes and result codes for changing the caller number, with a result code
 * and message that start unset and are filled by setters.
 */
package vn.com.renlera.idd1714.sax.data;

public class CallerNumber {
	/** Parameters **/
	public final static String	PARAM_SYSTEM_ID		    = "systemid=";
	public final static String	PARAM_USERNAME		    = "u=";
	public final static String	PARAM_PASSWORD		    = "p=";
	public final static String	PARAM_CARD_ID		    = "cardid=";
	public final static String	PARAM_NEW_NUMBER		= "n=";	
    
	/** Result Code **/
	public final static int		RESULT_CONNECTION_ERROR							    = -2;
	public final static int 	RESULT_CODE_UNKNOWN								    = -1;
	public final static int		RESULT_CODE_CALLER_NUMBER_CHANGE_FAILED			    = 7000;
	public final static int		RESULT_CODE_CALLER_NUMBER_CHANGE_SUCCEED		    = 7001;
	public final static int		RESULT_CODE_UNABLE_TO_UPDATE_CALLER_NUMBER	        = 7002;
	/**
	 * This code is 1003, outside the 7000 range of the others here and equal in value to Login's
	 * RESULT_CODE_LOGIN_SUCCEED_EXPIRED, so compare it only in the context of this class.
	 */
	public final static int     RESULT_CODE_CALLER_NUMBER_ALREADY_EXISTS            = 1003;
    
	/** Data **/
	private int resultCode	= RESULT_CODE_UNKNOWN;
	private String resultMsg = null;
	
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
}
