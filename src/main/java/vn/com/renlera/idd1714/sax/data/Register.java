/*
 * Describes a registration request: eleven parameter prefixes covering credentials, verification,
 * card, client, address, country, language, email and device, plus result codes from 1050 to 1067
 * and a result code and message that setters fill in.
 */
package vn.com.renlera.idd1714.sax.data;

public class Register {
	/** Parameters **/
	public final static String	PARAM_SYSTEM_ID		    = "systemid=";
	public final static String  PARAM_USERNAME		    = "u=";
	public final static String  PARAM_PASSWORD		    = "p=";
	public final static String	PARAM_VERIFY_CODE		= "verifycode=";
	public final static String	PARAM_CARD_ID		    = "cardid=";
	public final static String	PARAM_CLIENT_ID		    = "clientid=";
	public final static String	PARAM_ADDRESS		    = "address=";
	public final static String	PARAM_COUNTRY_CODE	    = "countrycode=";
	/**
	 * Country uses 'countrycode=' while language uses 'language=', not 'languagecode=', so the
	 * text sent does not mirror the constant name.
	 */
	public final static String	PARAM_LANGUAGE_CODE		= "language="; 
	public final static String	PARAM_EMAIL		 		= "email=";
	public final static String	PARAM_DEVICE_INFO 		= "deviceinfo="; 
	
	/** Result Code **/
    public final static int     RESULT_CONNECTION_ERROR						    = -2;
	public final static int	    RESULT_CODE_UNKNOWN								= -1;
	/**
	 * Codes run from 1050 to 1067, with no constant for 1052 or 1061; a result holding either
	 * value matches nothing in this class.
	 */
	public final static int 	RESULT_CODE_REGISTER_FAILED						= 1050;
	public final static int 	RESULT_CODE_REGISTER_SUCCEED					= 1051;
	public final static int 	RESULT_CODE_INVALID_USERNAME					= 1053;
	public final static int 	RESULT_CODE_INVALID_EMAIL						= 1054;
	public final static int 	RESULT_CODE_INVALID_ADDRESS						= 1055;
	public final static int 	RESULT_CODE_INVALID_COUNTRY_CODE				= 1056;
	public final static int 	RESULT_CODE_INVALID_LANGUAGE					= 1057;
	public final static int 	RESULT_CODE_ALREADY_REGISTERED					= 1058;
	public final static int 	RESULT_CODE_NO_AVALIABLE_ACCOUNT_BATCH			= 1059;
	public final static int 	RESULT_CODE_NO_AVALIABLE_ACCOUNT				= 1060;
	public final static int 	RESULT_CODE_INVALID_PASSWORD					= 1062;
	public final static int 	RESULT_CODE_ANI_ALREADY_REGISTERED				= 1063;
	public final static int 	RESULT_CODE_FAILED_WHILE_ADDING_ANI				= 1064;
	public final static int 	RESULT_CODE_INVALID_IMSI						= 1065;
	public final static int 	RESULT_CODE_INVALID_IMEI						= 1066;
	public final static int 	RESULT_CODE_INVALID_VALIDATION_CODE				= 1067;
	
	/** Data **/
	private int resultCode		    = RESULT_CODE_UNKNOWN;
	/**
	 * Stays null, and resultCode stays -1, until a response is written in, so callers can tell a
	 * result that was never filled in from any of the codes above.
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
