/*
 * Holds the outcome of a register-or-login exchange: integer result code constants, key prefixes
 * for request parameters, and a mutable set of account fields reached only through plain getters
 * and setters. A new instance has resultCode at RESULT_CODE_UNKNOWN and every other field null or
 * -1. Those values stay until a caller sets them. No method checks or links fields, so any
 * agreement between the result code and the other fields depends on whoever fills the object.
 */
package vn.com.renlera.idd1714.sax.data;

public class RegisterWithLogin {
	/**
	 * The two negative codes sit outside the positive server ranges below. So -1 (nothing set yet)
	 * and -2 (connection error) cannot collide with any of the positive codes.
	 */
	public static final int RESULT_CODE_UNKNOWN = -1;
	public static final int RESULT_CONNECTION_ERROR = -2;

	/**
	 * Positive codes lie in the 1000 to 1067 range. The login-related ones fall at 1000 to 1006
	 * and the register-related ones from 1050 upward, so a code's block shows which step produced
	 * it.
	 */
	public static final int RESULT_CODE_REGISTER_FAILED = 1050;
	public static final int RESULT_CODE_LOGIN_FAILED = 1000;

	public static final int RESULT_CODE_INVALID_USERNAME = 1053;
	public static final int RESULT_CODE_INVALID_EMAIL = 1054;
	public static final int RESULT_CODE_INVALID_ADDRESS = 1055;
	public static final int RESULT_CODE_INVALID_COUNTRY_CODE = 1056;
	public static final int RESULT_CODE_INVALID_LANGUAGE = 1057;
	public static final int RESULT_CODE_INVALID_LOGIN_ID = 1004;
	public static final int RESULT_CODE_INVALID_IMSI_LOGIN = 1005;
	public static final int RESULT_CODE_INVALID_IMEI_LOGIN = 1006;
	public static final int RESULT_CODE_INVALID_IMSI_REGISTER = 1065;
	public static final int RESULT_CODE_INVALID_IMEI_REGISTER = 1066;
	public static final int RESULT_CODE_INVALID_PASSWORD = 1062;
	public static final int RESULT_CODE_INVALID_VALIDATION_CODE = 1067;
	
	public static final int RESULT_CODE_NO_AVALIABLE_ACCOUNT = 1060;
	public static final int RESULT_CODE_NO_AVALIABLE_ACCOUNT_BATCH = 1059;
	public static final int RESULT_CODE_ALREADY_REGISTERED = 1058;
	public static final int RESULT_CODE_ANI_ALREADY_REGISTERED = 1063;
	public static final int RESULT_CODE_FAILED_WHILE_ADDING_ANI = 1064;
	/**
	 * There are three success variants: 1001 plain, 1002 disabled and 1003 expired. A caller that
	 * tests success only against 1001 treats the other two as not matching.
	 */
	public static final int RESULT_CODE_LOGIN_SUCCEED = 1001;
	public static final int RESULT_CODE_LOGIN_SUCCEED_DISABLED = 1002;
	public static final int RESULT_CODE_LOGIN_SUCCEED_EXPIRED = 1003;

	/**
	 * Each parameter constant is a key followed by '=', the prefix of a key=value pair. Joining it
	 * with a value gives a pair such as "email=" followed by the address.
	 */
	public static final String PARAM_USERNAME = "u=";
	public static final String PARAM_EMAIL = "email=";
	public static final String PARAM_ADDRESS = "address=";
	public static final String PARAM_CLIENT_ID = "clientid=";
	public static final String PARAM_COUNTRY_CODE = "countrycode=";
	public static final String PARAM_SYSTEM_ID = "systemid=";
	public static final String PARAM_LANGUAGE_CODE = "language=";
	public static final String PARAM_CARD_ID = "cardid=";
	public static final String PARAM_VERIFY_CODE = "verifycode=";
	public static final String PARAM_PASSWORD = "p=";
	public static final String PARAM_DEVICE_INFO = "deviceinfo=";

	/**
	 * The default RESULT_CODE_UNKNOWN lets a reader tell a never-filled result from any code set
	 * later, including RESULT_CONNECTION_ERROR.
	 */
	private int resultCode = RESULT_CODE_UNKNOWN;
	private String resultMsg = null;
	
	private String userStatus = null; 
	/**
	 * -1 marks a renew period that was never set.
	 */
	private int renewPeriod = -1;
	private String systemToken = null;
	private String defaultCountryCode = null;
	/**
	 * The array fields default to null, not empty arrays. Readers must null-check them before
	 * looping or reading a length.
	 */
	private String[] callForwardNumbers = null;
	private String ddiNumber = null;
	private String ddiExpiryDate = null;
	private String callerNumber = null;
	private String balance = null;
	private String paymentUrl = null;
	private String didUrl = null;
	private String aboutUrl = null;
	private String supportUrl = null;
	private String ratesURL = null;
	/**
	 * cardLanguage has no initializer, but as an object field it starts null like the others.
	 */
	private String cardLanguage;
	private String[] multipleCallbackNumList = null;
	private String[] featureList = null;

	

	public String getDdiExpiryDate() {
		return ddiExpiryDate;
	}

	public String getDidUrl() {
		return didUrl;
	}

	public String getAboutUrl() {
		return aboutUrl;
	}

	public String getSupportUrl() {
		return supportUrl;
	}

	public String getRatesURL() {
		return ratesURL;
	}
	
	
	
	

	public String getCardLanguage() {
		return cardLanguage;
	}

	public void setDdiExpiryDate(String ddiExpiryDate) {
		this.ddiExpiryDate = ddiExpiryDate;
	}

	public void setDidUrl(String didUrl) {
		this.didUrl = didUrl;
	}

	public void setAboutUrl(String aboutUrl) {
		this.aboutUrl = aboutUrl;
	}

	public void setSupportUrl(String supportUrl) {
		this.supportUrl = supportUrl;
	}

	public void setRatesURL(String ratesURL) {
		this.ratesURL = ratesURL;
	}

	public void setCardLanguage(String cardLanguage) {
		this.cardLanguage = cardLanguage;
	}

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
	 * Returns the stored array itself, so writes into it change this object's state. The matching
	 * setter also stores the caller's array as given, which leaves it shared with the caller.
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

	public void setMultipleCallbackNumList(String[] multipleCallbackNumList) {
		this.multipleCallbackNumList = multipleCallbackNumList;
	}

	public String[] getFeatureList() {
		return featureList;
	}

	public void setFeatureList(String[] featureList) {
		this.featureList = featureList;
	}
	

}
