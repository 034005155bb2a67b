/*
 * Carries the prefixes and result codes for deleting a number, and stores the result code and
 * message that a response sets.
 */
package vn.com.renlera.idd1714.sax.data;

public class DeleteNumber {
	/** Parameters **/
	public final static String	PARAM_SYSTEM_ID		    = "systemid=";
	public final static String	PARAM_USERNAME		    = "u=";
	public final static String	PARAM_PASSWORD		    = "p=";
	public final static String	PARAM_CARD_ID		    = "cardid=";
	public final static String	PARAM_NUMBER	        = "n=";	
	
	/** Result Code **/
	public final static int		RESULT_CONNECTION_ERROR						    = -2;
	public final static int 	RESULT_CODE_UNKNOWN								= -1;
	/**
	 * Only two outcomes are defined here, 30000 and 30001, besides the shared -2 and -1; any other
	 * code passed to setResultCode is kept as given.
	 */
	public final static int		RESULT_CODE_DELETE_NUMBER_FAILED						= 30000;
	public final static int		RESULT_CODE_DELETE_NUMBER_SUCCESSFUL					= 30001;
	
	/** Data **/
	private int resultCode	= RESULT_CODE_UNKNOWN;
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
