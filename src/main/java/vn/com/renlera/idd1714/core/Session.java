/*
 * Plain holder for the logged-in account, shared by every screen through App. It holds the
 * account's card, balance and expiry, the links the server supplies, the call forward numbers and
 * the country list. Two methods derive values: getUsername builds the login name and
 * getCountryByCode searches the country entries. Everything else is a plain getter or setter with
 * no checks.
 */
package vn.com.renlera.idd1714.core;

import java.util.List;

import vn.com.renlera.idd1714.sax.data.Card;

/**
 * The logged-in account and the lists the screens share.
 */
public class Session {

	private String registerNumber;
	private String password;
	private String cardId;
	private String cardName;
	private String cardLanguage;
	/**
	 * Cards from the server; RegisterActivity indexes this list by spinner position, so its order
	 * must not change while that screen is open.
	 */
	private List<Card> cardList;
	/** None until set: the remembered login leaves it so when no number was saved. */
	private String[] callForwardNumbers = new String[0];
	private String callerNumber;
	private String defaultCountryCode;
	private String balance;
	private String expiryDate;
	private String ddiNumber;
	private String ddiExpiryDate;
	private String paymentURL;
	private String didUrl;
	private String ratesURL;
	private String supportURL;
	private String aboutURL;
	/** "Name (+code)" entries of every country. */
	private List<String> countryCode;

	/** The login name: the default country code without "+" followed by the register number. */
	public String getUsername() {
		// Needs defaultCountryCode set. For example, "+65" and "91234567" give "6591234567".
		return defaultCountryCode.replace("+", "") + registerNumber;
	}

	/** The name of the first country whose calling code is code. */
	public String getCountryByCode(String code) {
		// The suffix includes the space and brackets, so code "1" matches "X (+1)" but not "Y
		// (+1242)". For "Japan (+81)" and code "81" the result is "Japan". countryCode must be set
		// before this is called.
		String suffix = " (+" + code + ")";
		for (String country : countryCode) {
			if (country.endsWith(suffix))
				return country.substring(0, country.length() - suffix.length());
		}
		return null;
	}

	public String getRegisterNumber() {
		return registerNumber;
	}

	public void setRegisterNumber(String registerNumber) {
		this.registerNumber = registerNumber;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getCardName() {
		return cardName;
	}

	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

	public String getCardLanguage() {
		return cardLanguage;
	}

	public void setCardLanguage(String cardLanguage) {
		this.cardLanguage = cardLanguage;
	}

	public List<Card> getCardList() {
		return cardList;
	}

	public void setCardList(List<Card> cardList) {
		this.cardList = cardList;
	}

	public String[] getCallForwardNumbers() {
		return callForwardNumbers;
	}

	public void setCallForwardNumbers(String[] callForwardNumbers) {
		this.callForwardNumbers = callForwardNumbers;
	}

	public String getCallerNumber() {
		return callerNumber;
	}

	public void setCallerNumber(String callerNumber) {
		this.callerNumber = callerNumber;
	}

	public String getDefaultCountryCode() {
		return defaultCountryCode;
	}

	public void setDefaultCountryCode(String defaultCountryCode) {
		this.defaultCountryCode = defaultCountryCode;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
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

	public String getPaymentURL() {
		return paymentURL;
	}

	public void setPaymentURL(String paymentURL) {
		this.paymentURL = paymentURL;
	}

	public String getDIDUrl() {
		return didUrl;
	}

	public void setDIDUrl(String didUrl) {
		this.didUrl = didUrl;
	}

	public String getRatesURL() {
		return ratesURL;
	}

	public void setRatesURL(String ratesURL) {
		this.ratesURL = ratesURL;
	}

	public String getSupportURL() {
		return supportURL;
	}

	public void setSupportURL(String supportURL) {
		this.supportURL = supportURL;
	}

	public String getAboutURL() {
		return aboutURL;
	}

	public void setAboutURL(String aboutURL) {
		this.aboutURL = aboutURL;
	}

	public List<String> getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(List<String> countryCode) {
		this.countryCode = countryCode;
	}
}
