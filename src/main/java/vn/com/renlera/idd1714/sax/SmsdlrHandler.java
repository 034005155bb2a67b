/*
 * Fills an Smsdlr from its reply: resultcode and status are parsed as ints, while resultmsg, smsid
 * and statusmsg stay as trimmed text. Other elements are ignored.
 */
package vn.com.renlera.idd1714.sax;

import vn.com.renlera.idd1714.sax.data.Smsdlr;

public class SmsdlrHandler extends ResponseHandler {

	private final Smsdlr mSmsdlr;

	public SmsdlrHandler(Smsdlr smsdlr) {
		mSmsdlr = smsdlr;
	}

	@Override
	protected void onEnd(String name, String text) {
		if ("resultcode".equals(name))
			mSmsdlr.setResultCode(Integer.parseInt(text));
		else if ("resultmsg".equals(name))
			mSmsdlr.setResultMsg(text);
		else if ("smsid".equals(name))
			mSmsdlr.setSmsId(text);
		else if ("status".equals(name))
			mSmsdlr.setStatus(Integer.parseInt(text));
		else if ("statusmsg".equals(name))
			mSmsdlr.setStatusMsg(text);
	}
}
