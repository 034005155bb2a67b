/*
 * Plain holder for one sms_receiver row; its id is the row id as text, which SMS records point to
 * through their receiver id.
 */
package vn.com.renlera.idd1714.data;

/** The other side of an SMS conversation. */
public class SMSReceiver {

	private String id;
	private String contactId;
	private String number;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
