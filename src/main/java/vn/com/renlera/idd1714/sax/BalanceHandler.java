/*
 * Fills a Balance as a SAX parse ends each element of a balance reply: ResponseHandler hands over
 * the element name and its trimmed text, and onEnd copies six known fields, parsing resultcode as
 * an int. Other elements are ignored.
 */
package vn.com.renlera.idd1714.sax;

import vn.com.renlera.idd1714.sax.data.Balance;

public class BalanceHandler extends ResponseHandler {

	private final Balance mBalance;

	public BalanceHandler(Balance balance) {
		mBalance = balance;
	}

	@Override
	protected void onEnd(String name, String text) {
		if ("resultcode".equals(name))
			mBalance.setResultCode(Integer.parseInt(text));
		else if ("resultmsg".equals(name))
			mBalance.setResultMsg(text);
		else if ("balance".equals(name))
			mBalance.setBalance(text);
		else if ("expirydate".equals(name))
			mBalance.setExpiryDate(text);
		else if ("ddinumber".equals(name))
			mBalance.setDdiNumber(text);
		else if ("ddiexpirydate".equals(name))
			mBalance.setDdiExpiryDate(text);
	}
}
