/*
 * Holds one SMS message or conversation row as plain public fields, several of them numbers kept
 * as text that the adapters parse: date as epoch milliseconds, and type, counter, read state and
 * error code as integers. Both constructors fill the same fields and differ only in
 * contactImageName.
 */
package com.tordaria.message_3d.list.Data;

import java.io.Serializable;

public class MessageData implements Serializable {

	public int id;
	public String address;
	public String person;
	public String date;
	public String body;
	public String type;
	public String counter;
	public Long thread_id;
	public int read;
	public String ContactID;
	public String error_codeString;
	public String contactImageName;
	/**
	 * Package-private and reached through isSelected and setSelected; neither constructor sets it,
	 * so each new instance starts unselected.
	 */
	boolean selected = false;
	private static final long serialVersionUID = 1L;

	public MessageData(int id, String address, String person, String date,
			String body, String type, String counter, Long thread_id, int read,
			String contactID, String error_code

	) {
		super();
		this.id = id;
		this.address = address;
		this.person = person;
		this.date = date;
		this.body = body;
		this.type = type;
		this.counter = counter;
		this.thread_id = thread_id;
		this.read = read;
		ContactID = contactID;
		this.error_codeString = error_code;
	}

	/**
	 * Same as the constructor above but also stores personImage as contactImageName, which the
	 * first constructor leaves null.
	 */
	public MessageData(int id, String address, String person, String date,
			String body, String type, String counter, Long thread_id, int read,
			String contactID, String error_code, String personImage

	) {
		super();
		this.id = id;
		this.address = address;
		this.person = person;
		this.date = date;
		this.body = body;
		this.type = type;
		this.counter = counter;
		this.thread_id = thread_id;
		this.read = read;
		ContactID = contactID;
		this.error_codeString = error_code;
		this.contactImageName = personImage;

	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
