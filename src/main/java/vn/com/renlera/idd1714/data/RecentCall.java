/*
 * Plain holder for one row of the recent table: its row id, the account number that placed the
 * call, the number dialled and the call time. DbAdapter stores the time as epoch milliseconds and
 * rebuilds it as a Calendar in the default time zone.
 */
package vn.com.renlera.idd1714.data;

import java.util.Calendar;

/** A call placed from the app, as the recents list shows it. */
public class RecentCall {

	private long id;
	private String registeredNumber;
	private String destinationNumber;
	private Calendar calCallTime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getRegisteredNumber() {
		return registeredNumber;
	}

	public void setRegisteredNumber(String registeredNumber) {
		this.registeredNumber = registeredNumber;
	}

	public String getDestinationNumber() {
		return destinationNumber;
	}

	public void setDestinationNumber(String destinationNumber) {
		this.destinationNumber = destinationNumber;
	}

	public Calendar getCalCallTime() {
		return calCallTime;
	}

	public void setCalCallTime(Calendar calCallTime) {
		this.calCallTime = calCallTime;
	}
}
