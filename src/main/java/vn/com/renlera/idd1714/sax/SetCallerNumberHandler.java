/*
 * Copies a caller-number reply's resultcode and resultmsg into a CallerNumber; the code goes
 * through Integer.parseInt, so its text must be a plain decimal.
 */
package vn.com.renlera.idd1714.sax;

import vn.com.renlera.idd1714.sax.data.CallerNumber;

public class SetCallerNumberHandler extends ResponseHandler {

	private final CallerNumber mCallerNumber;

	public SetCallerNumberHandler(CallerNumber callerNumber) {
		mCallerNumber = callerNumber;
	}

	@Override
	protected void onEnd(String name, String text) {
		if ("resultcode".equals(name))
			mCallerNumber.setResultCode(Integer.parseInt(text));
		else if ("resultmsg".equals(name))
			mCallerNumber.setResultMsg(text);
	}
}
