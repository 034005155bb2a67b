/*
 * Copies the resultcode and resultmsg elements of the reply into a ForgotPassword, matching each
 * element by name at any depth of the document.
 */
package vn.com.renlera.idd1714.sax;

import vn.com.renlera.idd1714.sax.data.ForgotPassword;

public class ForgotPasswordHandler extends ResponseHandler {

	private final ForgotPassword mForgotPassword;

	public ForgotPasswordHandler(ForgotPassword forgotPassword) {
		mForgotPassword = forgotPassword;
	}

	@Override
	protected void onEnd(String name, String text) {
		if ("resultcode".equals(name))
			mForgotPassword.setResultCode(Integer.parseInt(text));
		else if ("resultmsg".equals(name))
			mForgotPassword.setResultMsg(text);
	}
}
