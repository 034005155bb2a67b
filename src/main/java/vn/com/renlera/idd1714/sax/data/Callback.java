/*
 * Carries the parameter prefixes and result codes for a call-back request, plus a mutable result
 * code and message that a response is written into.
 */
package vn.com.renlera.idd1714.sax.data;

public class Callback {
	/** Parameters **/
	public final static String	PARAM_SYSTEM_ID		    = "systemid=";
	public final static String	PARAM_USERNAME		    = "u=";
	public final static String	PARAM_PASSWORD		    = "p=";
	public final static String	PARAM_CARD_ID		    = "cardid=";
	/**
	 * The two call legs use separate prefixes, c= for leg A and d= for leg B, so swapping the
	 * constants swaps which number goes to which leg.
	 */
	public final static String	PARAM_LEG_A_NUMBER		= "c=";
	public final static String	PARAM_LEG_B_NUMBER		= "d=";	
	
	/** Result Code **/
	public final static int		RESULT_CONNECTION_ERROR							= -2;
	/** The result codes for this request are in the 2000 range, 2000 to 2005. */
	public final static int 	RESULT_CODE_UNKNOWN								= -1;
	public final static int		RESULT_CODE_CALL_REQUEST_FAILED					= 2000;
	public final static int		RESULT_CODE_CALL_REQUEST_SUCCESSFUL				= 2001;
	public final static int		RESULT_CODE_INVALID_USERNAME					= 2002;
	public final static int		RESULT_CODE_INVALID_DESTINATION_NUMBER			= 2003;
	public final static int		RESULT_CODE_INVALID_CALLER_NUMBER				= 2004;
	public final static int		RESULT_CODE_LOGIN_FAILED						= 2005;
	
	/** Data **/
	private int resultCode	= RESULT_CODE_UNKNOWN;
	/**
	 * Stays null, and resultCode stays -1, until the setters run, so an unfilled object can be
	 * told apart from any code a response sets.
	 */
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
