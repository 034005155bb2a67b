/*
 * Pairs a call-through billing block with a call time; both are plain strings, null until set, and
 * nothing checks their format.
 */
package vn.com.renlera.idd1714.sax.data;

public class CallThroughRate {
	private String	callThroughBillingBlock;
	private String	callTime;
	
	public String getCallThroughBillingBlock() {
		return callThroughBillingBlock;
	}
	
	public void setCallThroughBillingBlock(String callThroughBillingBlock) {
		this.callThroughBillingBlock = callThroughBillingBlock;
	}
	
	public String getCallTime() {
		return callTime;
	}
	
	public void setCallTime(String callTime) {
		this.callTime = callTime;
	}
}
