/*
 * Fills an Sms with the reply's result code, message and smsid; the id is kept as text, and only
 * resultcode is parsed.
 */
package vn.com.renlera.idd1714.sax;

import vn.com.renlera.idd1714.sax.data.Sms;

public class SmsHandler extends ResponseHandler {

	private final Sms mSms;

	public SmsHandler(Sms sms) {
		mSms = sms;
	}

	@Override
	protected void onEnd(String name, String text) {
		if ("resultcode".equals(name))
			mSms.setResultCode(Integer.parseInt(text));
		else if ("resultmsg".equals(name))
			mSms.setResultMsg(text);
		else if ("smsid".equals(name))
			mSms.setSmsId(text);
	}
}
