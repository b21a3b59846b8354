package com.tordaria.message_3d.list.Data;

/**
 * One contact row of the phone book: the phone row id, name, number and picture name, with the
 * selected flag that the row's check box sets.
 */
public class PhoneAddressBookData {

	public String ContactID;
	public String name;
	public String number;
	public String contactImageName;
	boolean selected = false;

	public PhoneAddressBookData(String contactID, String name, String number,
			String contactImageName) {
		super();
		ContactID = contactID;
		this.name = name;
		this.number = number;
		this.contactImageName = contactImageName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
