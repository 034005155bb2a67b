/*
 * Fills a Login from a login reply as each element ends, copying account data, phone numbers and
 * the server's URLs field by field. Each callforwardnumber element is collected in a list rather
 * than set at once, so repeated elements all survive. endDocument then stores that list on the
 * Login as an array, in document order.
 */
package vn.com.renlera.idd1714.sax;

import java.util.ArrayList;
import java.util.List;

import vn.com.renlera.idd1714.sax.data.Login;

public class LoginHandler extends ResponseHandler {

	private final Login mLogin;
	private final List<String> mCallForwardNumbers = new ArrayList<String>();

	public LoginHandler(Login login) {
		mLogin = login;
	}

	@Override
	protected void onEnd(String name, String text) {
		if ("resultcode".equals(name))
			mLogin.setResultCode(Integer.parseInt(text));
		else if ("resultmsg".equals(name))
			mLogin.setResultMsg(text);
		else if ("countrycode".equals(name))
			mLogin.setDefaultCountryCode(text);
		else if ("callernumber".equals(name))
			mLogin.setCallerNumber(text);
		else if ("callforwardnumber".equals(name))
			mCallForwardNumbers.add(text);
		else if ("balance".equals(name))
			mLogin.setBalance(text);
		else if ("ddinumber".equals(name))
			mLogin.setDdiNumber(text);
		else if ("ddiexpirydate".equals(name))
			mLogin.setDdiExpiryDate(text);
		else if ("paymenturl".equals(name))
			mLogin.setPaymentUrl(text);
		else if ("didurl".equals(name))
			mLogin.setDidUrl(text);
		else if ("abouturl".equals(name))
			mLogin.setAboutUrl(text);
		else if ("supporturl".equals(name))
			mLogin.setSupportUrl(text);
		else if ("ratesurl".equals(name))
			mLogin.setRatesURL(text);
		else if ("cardlanguage".equals(name))
			mLogin.setCardLanguage(text);
	}

	@Override
	public void endDocument() {
		// Runs once after the last element; when the reply has no callforwardnumber elements, the
		// Login gets an empty array rather than null.
		mLogin.setCallForwardNumbers(mCallForwardNumbers.toArray(new String[0]));
	}
}
