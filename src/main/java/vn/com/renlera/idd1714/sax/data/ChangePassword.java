/*
 * Describes a password change request: prefixes for the credentials and the new password, result
 * codes in the 13000 range, and a settable result code and message.
 */
package vn.com.renlera.idd1714.sax.data;

public class ChangePassword {
	/** Parameters **/
	public final static String	PARAM_SYSTEM_ID		    = "systemid=";
	public final static String	PARAM_USERNAME		    = "u=";
	public final static String	PARAM_PASSWORD		    = "p=";
	public final static String	PARAM_CARD_ID		    = "cardid=";
	/**
	 * This prefix is 'new=', so the new password travels in its own pair, separate from the
	 * current one sent under 'p='.
	 */
	public final static String	PARAM_NEW_PASSWORD		= "new=";	
	
	/** Result Code **/
	public final static int		RESULT_CONNECTION_ERROR						= -2;
	public final static int 	RESULT_CODE_UNKNOWN							= -1;
	public final static int		RESULT_CODE_PASSWORD_CHANGE_FAILED			= 13000;
	public final static int		RESULT_CODE_PASSWORD_CHANGE_SUCCEED			= 13001;
	public final static int		RESULT_CODE_INVALID_PASSWORD				= 13002;
	public final static int     RESULT_CODE_ALPHANUMERIC_NOT_ENABLED	    = 13003;	
	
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
