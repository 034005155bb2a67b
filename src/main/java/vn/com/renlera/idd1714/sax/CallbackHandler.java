/*
 * Records the result code and message of a callback reply in the given Callback; the resultcode
 * text must be a decimal int, or parseInt throws.
 */
package vn.com.renlera.idd1714.sax;

import vn.com.renlera.idd1714.sax.data.Callback;

public class CallbackHandler extends ResponseHandler {

	private final Callback mCallback;

	public CallbackHandler(Callback callback) {
		mCallback = callback;
	}

	@Override
	protected void onEnd(String name, String text) {
		if ("resultcode".equals(name))
			mCallback.setResultCode(Integer.parseInt(text));
		else if ("resultmsg".equals(name))
			mCallback.setResultMsg(text);
	}
}
