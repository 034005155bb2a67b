/*
 * Defines the prefixes and result codes for a password reset, including a verification code
 * parameter, and holds the result code and message once set.
 */
package vn.com.renlera.idd1714.sax.data;

public class ForgotPassword {

	/** Parameters **/
	public final static String	PARAM_SYSTEM_ID		    = "systemid=";
	public final static String  PARAM_USERNAME		    = "u=";
	public final static String  PARAM_PASSWORD		    = "p=";
	public final static String	PARAM_CARD_ID		    = "cardid=";
	/**
	 * The verification code is sent in its own verifycode= pair, next to the username and password
	 * pairs.
	 */
	public final static String	PARAM_VERIFY_CODE		= "verifycode="; 
	
	/** Result Code **/
    public final static int     RESULT_CONNECTION_ERROR						= -2;
    public final static int     RESULT_CODE_UNKNOWN							= -1;
    /**
     * Reset codes run from 29000 to 29004; a fresh object reports -1 until a code is set.
     */
    public final static int     RESULT_CODE_PASSWORD_RESET_FAILED			= 29000;
    public final static int     RESULT_CODE_PASSWORD_RESET_SUCCEED			= 29001;
    public final static int     RESULT_CODE_INVALID_USERNAME				= 29002;
    public final static int     RESULT_CODE_INVALID_PASSWORD				= 29003;
    public final static int     RESULT_CODE_INVALID_VERIFICATION_CODE		= 29004;
	
	/** Data **/
    private int resultCode  = RESULT_CODE_UNKNOWN;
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
