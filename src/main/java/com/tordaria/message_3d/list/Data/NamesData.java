/*
 * Holds a name and number pair as public fields; the no-argument constructor leaves both null.
 */
package com.tordaria.message_3d.list.Data;

public class NamesData {
	public NamesData(String name, String number) {
		this.name = name;
		this.number = number;
	}

	public NamesData() {
		this.name = null;
		this.number = null;
	}

	public String name;
	public String number;
}
