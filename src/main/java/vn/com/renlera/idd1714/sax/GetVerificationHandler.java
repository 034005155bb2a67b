/*
 * Stores the result code and message of a verification reply in the given Verification; other
 * elements are skipped, and resultcode must parse as an int.
 */
package vn.com.renlera.idd1714.sax;

import vn.com.renlera.idd1714.sax.data.Verification;

public class GetVerificationHandler extends ResponseHandler {

	private final Verification mVerification;

	public GetVerificationHandler(Verification verification) {
		mVerification = verification;
	}

	@Override
	protected void onEnd(String name, String text) {
		if ("resultcode".equals(name))
			mVerification.setResultCode(Integer.parseInt(text));
		else if ("resultmsg".equals(name))
			mVerification.setResultMsg(text);
	}
}
