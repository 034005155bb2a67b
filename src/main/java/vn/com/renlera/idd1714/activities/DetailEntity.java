package vn.com.renlera.idd1714.activities;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One message row of a conversation: its status, date as text, content, row layout and record id.
 */
public class DetailEntity {

	private String name;
	private String date;
	private String text;
	private int layoutID;
	private String id;

	public DetailEntity(String name, long date, String text, int layoutID, String id) {
		this.name = name;
		// Formatted once here in the default locale and time zone, for example "5 Mar,2014 09:07".
		// The epoch milliseconds are not kept.
		this.date = new SimpleDateFormat("d MMM,yyyy HH:mm").format(new Date(date));
		this.text = text;
		this.layoutID = layoutID;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getDate() {
		return date;
	}

	public String getText() {
		return text;
	}

	public int getLayoutID() {
		return layoutID;
	}

	public String getId() {
		return id;
	}
}
