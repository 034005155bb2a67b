/*
 * Fills a Register with the result code and message of a registration reply; any other element of
 * the reply is ignored.
 */
package vn.com.renlera.idd1714.sax;

import vn.com.renlera.idd1714.sax.data.Register;

public class RegisterHandler extends ResponseHandler {

	private final Register mRegister;

	public RegisterHandler(Register register) {
		mRegister = register;
	}

	@Override
	protected void onEnd(String name, String text) {
		if ("resultcode".equals(name))
			mRegister.setResultCode(Integer.parseInt(text));
		else if ("resultmsg".equals(name))
			mRegister.setResultMsg(text);
	}
}
