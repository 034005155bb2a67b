/*
 * Copies a top-up reply's result code, message and balance into a CardTopup; balance stays text,
 * while resultcode must parse as an int or the parse throws.
 */
package vn.com.renlera.idd1714.sax;

import vn.com.renlera.idd1714.sax.data.CardTopup;

public class CardTopupHandler extends ResponseHandler {

	private final CardTopup mCardTopup;

	public CardTopupHandler(CardTopup cardTopup) {
		mCardTopup = cardTopup;
	}

	@Override
	protected void onEnd(String name, String text) {
		if ("resultcode".equals(name))
			mCardTopup.setResultCode(Integer.parseInt(text));
		else if ("resultmsg".equals(name))
			mCardTopup.setResultMsg(text);
		else if ("balance".equals(name))
			mCardTopup.setBalance(text);
	}
}
