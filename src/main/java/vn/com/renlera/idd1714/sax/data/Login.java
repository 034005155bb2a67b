/*
 * Describes a login: the request prefixes, the result codes, and the account data that a response
 * is stored into. Every field starts as null or -1 and changes only through its setter, so a
 * reader must treat null as not supplied. Arrays are stored and returned by reference, with no
 * copy, so edits to an array passed in or handed out show up in this object.
 */
package vn.com.renlera.idd1714.sax.data;

public class Login {

	/** Parameters **/
	public final static String	PARAM_SYSTEM_ID		    = "systemid=";
	public final static String	PARAM_USERNAME		    = "u=";
	public final static String	PARAM_PASSWORD		    = "p=";
	public final static String	PARAM_CARD_ID		    = "cardid=";
	/**
	 * Client id and device info are the two prefixes here beyond the credential set shared with
	 * the other requests; each ends in '=' so a value can follow.
	 */
	public final static String	PARAM_CLIENT_ID	        = "clientid=";
	public final static String	PARAM_DEVICE_INFO	    = "deviceinfo=";
	
	/** Result Code **/
	public final static int		RESULT_CONNECTION_ERROR					= -2;
	public final static int 	RESULT_CODE_UNKNOWN						= -1;
	/**
	 * Codes 1000 to 1006 cover login, and 1001, 1002 and 1003 each name a successful login that
	 * differs in account state, so a test for success against 1001 alone misses the other two.
	 */
	public final static int		RESULT_CODE_LOGIN_FAILED				= 1000;
	public final static int		RESULT_CODE_LOGIN_SUCCEED				= 1001;
	public final static int		RESULT_CODE_LOGIN_SUCCEED_DISABLED		= 1002;
	public final static int		RESULT_CODE_LOGIN_SUCCEED_EXPIRED		= 1003;
	public final static int		RESULT_CODE_INVALID_LOGIN_ID			= 1004;
	public final static int		RESULT_CODE_INVALID_IMSI				= 1005;
	public final static int		RESULT_CODE_INVALID_IMEI				= 1006;
	
	/** Data **/
	private int		  	resultCode				= RESULT_CODE_UNKNOWN;
	private String    	resultMsg				= null;
	private String    	userStatus				= null;
	/**
	 * It starts at -1 rather than 0, so an unset period differs from a zero one; the setter takes
	 * any int.
	 */
	private int	      	renewPeriod	    		= -1;
	private String 		systemToken				= null;
	private String 		defaultCountryCode 		= null;
	/**
	 * The three array fields keep whatever array is passed to their setters, null included; none
	 * is checked for length or for null entries.
	 */
	private String 		callForwardNumbers[] 	= null;
	private String 		ddiNumber 				= null;
	private String 		ddiExpiryDate 			= null;
	private String 		callerNumber 			= null;
	private String 		balance 				= null;
	/**
	 * The URL fields are plain strings with no format check, and each stays null unless its setter
	 * is called.
	 */
	private String 		paymentUrl 				= null;
	private String 		didUrl 					= null;
	private String 		aboutUrl 				= null;
	private String 		supportUrl 				= null;
	private String 		ratesURL 				= null;
	private String	    multipleCallbackNumList[] = null;
	private String		featureList[] 			= null;
	/**
	 * With no initializer, this field defaults to null like the other reference fields.
	 */
	private String		cardLanguage; 
	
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
	
	public String getUserStatus() {
		return userStatus;
	}
	
	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}
	
	public int getRenewPeriod() {
		return renewPeriod;
	}
	
	public void setRenewPeriod(int renewPeriod) {
		this.renewPeriod = renewPeriod;
	}
	
	public String getSystemToken() {
		return systemToken;
	}
	
	public void setSystemToken(String systemToken) {
		this.systemToken = systemToken;
	}
	
	public String getDefaultCountryCode() {
		return defaultCountryCode;
	}
	
	public void setDefaultCountryCode(String defaultCountryCode) {
		this.defaultCountryCode = defaultCountryCode;
	}
	
	/**
	 * Returns the stored array itself, so a caller that writes into it changes this object.
	 */
	public String[] getCallForwardNumbers() {
		return callForwardNumbers;
	}
	
	public void setCallForwardNumbers(String[] callForwardNumbers) {
		this.callForwardNumbers = callForwardNumbers;
	}
	
	public String getDdiNumber() {
		return ddiNumber;
	}
	
	public void setDdiNumber(String ddiNumber) {
		this.ddiNumber = ddiNumber;
	}
	
	public String getCallerNumber() {
		return callerNumber;
	}
	
	public void setCallerNumber(String callerNumber) {
		this.callerNumber = callerNumber;
	}
	
	public String getBalance() {
		return balance;
	}
	
	public void setBalance(String balance) {
		this.balance = balance;
	}
	
	public String getPaymentUrl() {
		return paymentUrl;
	}
	
	public void setPaymentUrl(String paymentUrl) {
		this.paymentUrl = paymentUrl;
	}
	
	public String[] getMultipleCallbackNumList() {
		return multipleCallbackNumList;
	}
	
	/**
	 * Stores the caller's array without copying it, so later edits by the caller show through
	 * getMultipleCallbackNumList.
	 */
	public void setMultipleCallbackNumList(String[] multipleCallbackNumList) {
		this.multipleCallbackNumList = multipleCallbackNumList;
	}
	
	public String getDidUrl() {
		return didUrl;
	}
	
	public void setDidUrl(String didUrl) {
		this.didUrl = didUrl;
	}
	
	public String[] getFeatureList() {
		return featureList;
	}
	
	public void setFeatureList(String[] featureList) {
		this.featureList = featureList;
	}
	
	public String getAboutUrl() {
		return aboutUrl;
	}
	
	public void setAboutUrl(String aboutUrl) {
		this.aboutUrl = aboutUrl;
	}
	
	public String getSupportUrl() {
		return supportUrl;
	}
	
	public void setSupportUrl(String supportUrl) {
		this.supportUrl = supportUrl;
	}
	
	public String getRatesURL() {
		return ratesURL;
	}
	
	public void setRatesURL(String ratesURL) {
		this.ratesURL = ratesURL;
	}
	
	public String getDdiExpiryDate() {
		return ddiExpiryDate;
	}
	
	public void setDdiExpiryDate(String ddiExpiryDate) {
		this.ddiExpiryDate = ddiExpiryDate;
	}
	
	public String getCardLanguage() {
		return cardLanguage;
	}
	
	public void setCardLanguage(String cardLanguage) {
		this.cardLanguage = cardLanguage;
	}				
		
	
}
