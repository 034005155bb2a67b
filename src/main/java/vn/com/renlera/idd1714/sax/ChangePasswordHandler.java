/*
 * Fills a ChangePassword with the result code and message of its reply as each element ends;
 * element names other than those two are ignored.
 */
package vn.com.renlera.idd1714.sax;

import vn.com.renlera.idd1714.sax.data.ChangePassword;

public class ChangePasswordHandler extends ResponseHandler {

	private final ChangePassword mChangePassword;

	public ChangePasswordHandler(ChangePassword changePassword) {
		mChangePassword = changePassword;
	}

	@Override
	protected void onEnd(String name, String text) {
		if ("resultcode".equals(name))
			mChangePassword.setResultCode(Integer.parseInt(text));
		else if ("resultmsg".equals(name))
			mChangePassword.setResultMsg(text);
	}
}
