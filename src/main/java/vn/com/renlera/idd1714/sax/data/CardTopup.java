/*
 * Filled by CardTopupHandler. resultCode starts at -1 and keeps that value when no resultcode
 * element arrives, while balance keeps the server's text unparsed.
 */
package vn.com.renlera.idd1714.sax.data;

/** Result of a top-up with a prepaid card. */
public class CardTopup {

	private int resultCode = -1;
	private String resultMsg;
	private String balance;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}
}
