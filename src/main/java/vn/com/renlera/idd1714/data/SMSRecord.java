/*
 * Plain holder for one sms_record row. Ids are kept as text, and the send time is set from a long
 * but kept as its decimal text.
 */
package vn.com.renlera.idd1714.data;

/** One SMS sent to a receiver, with its delivery result. */
public class SMSRecord {

	private String id;
	private String receiverId;
	private String content;
	private String resultCode;
	private String resultMsg;
	private String smsId;
	/** Epoch milliseconds. */
	private String sendTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	public String getSmsId() {
		return smsId;
	}

	public void setSmsId(String smsId) {
		this.smsId = smsId;
	}

	public String getSendTime() {
		return sendTime;
	}

	/**
	 * setSendTime(1500) stores "1500". insertSMSRecord parses the text back with Long.valueOf, so
	 * a record that never had its send time set fails there.
	 */
	public void setSendTime(long sendTime) {
		this.sendTime = String.valueOf(sendTime);
	}
}
