/*
 * Fills a DeleteNumber with the reply's result code and message; an empty or non-numeric
 * resultcode makes Integer.parseInt throw NumberFormatException.
 */
package vn.com.renlera.idd1714.sax;

import vn.com.renlera.idd1714.sax.data.DeleteNumber;

public class DeleteNumberHandler extends ResponseHandler {

	private final DeleteNumber mDeleteNumber;

	public DeleteNumberHandler(DeleteNumber deleteNumber) {
		mDeleteNumber = deleteNumber;
	}

	@Override
	protected void onEnd(String name, String text) {
		if ("resultcode".equals(name))
			mDeleteNumber.setResultCode(Integer.parseInt(text));
		else if ("resultmsg".equals(name))
			mDeleteNumber.setResultMsg(text);
	}
}
