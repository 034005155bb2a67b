/*
 * Describes a rate check: prefixes for the destination and caller numbers, result codes 4000 to
 * 4005, and two nested rate objects that a response can fill, one for call-through and one for
 * call-back.
 */
package vn.com.renlera.idd1714.sax.data;

public class Rate {
	/** Parameters **/
	public final static String	PARAM_SYSTEM_ID		        = "systemid=";
	public final static String	PARAM_USERNAME		        = "u=";
	public final static String	PARAM_PASSWORD		        = "p=";
	public final static String	PARAM_CARD_ID		        = "cardid=";
	/**
	 * The destination goes under 'cc=' and the caller under 'c=', two prefixes that are easy to
	 * mix up when a request is built.
	 */
	public final static String	PARAM_DESTINATION_NUMBER	= "cc=";
	public final static String	PARAM_CALLER_NUMBER	 		= "c=";
	
	/** Result Code **/
	public final static int		RESULT_CONNECTION_ERROR					= -2;
	public final static int 	RESULT_CODE_UNKNOWN						= -1;
	public final static int		RESULT_CODE_CHECK_RATE_FAILED			= 4000;
	public final static int		RESULT_CODE_CHECK_RATE_SUCCEED			= 4001;
	public final static int		RESULT_CODE_LOGIN_FAILED				= 4002;
	public final static int		RESULT_CODE_INVALID_DESTINATION			= 4003;
	public final static int		RESULT_CODE_RATE_NOT_FOUND				= 4004;
	public final static int		RESULT_CODE_INVALID_CALLER_NUMBER		= 4005;
	
	/** Data **/
	private int			resultCode			= RESULT_CODE_UNKNOWN;
	private String		resultMsg			= null;
	/**
	 * Both nested rates are null until set, so a reader must check each one before calling its
	 * getters; a result may carry one, both or neither.
	 */
	private CallThroughRate callThroughRate	= null;
	private CallBackRate callBackRate 		= null;
	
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
	
	public CallThroughRate getCallThroughRate() {
		return callThroughRate;
	}
	
	public void setCallThroughRate(CallThroughRate callThroughRate) {
		this.callThroughRate = callThroughRate;
	}
	
	public CallBackRate getCallBackRate() {
		return callBackRate;
	}
	
	public void setCallBackRate(CallBackRate callBackRate) {
		this.callBackRate = callBackRate;
	}
}
