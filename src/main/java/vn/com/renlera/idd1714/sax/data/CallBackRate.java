/*
 * Pairs a call-back billing block with a call time; both are unparsed strings that stay null until
 * their setters run.
 */
package vn.com.renlera.idd1714.sax.data;

public class CallBackRate {
	private String callBackBillingBlock;
	private String callTime;
	
	public String getCallBackBillingBlock() {
		return callBackBillingBlock;
	}
	
	public void setCallBackBillingBlock(String callBackBillingBlock) {
		this.callBackBillingBlock = callBackBillingBlock;
	}
	
	public String getCallTime() {
		return callTime;
	}
	
	public void setCallTime(String callTime) {
		this.callTime = callTime;
	}
}
