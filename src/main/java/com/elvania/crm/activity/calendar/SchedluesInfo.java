/*
 * Adds a user name to the inherited id. Schedlues uses it for participant and open-range entries.
 */
package com.elvania.crm.activity.calendar;

public class SchedluesInfo extends SchedluesBase {

	private String user_name;

	public String getUserName() {
		return user_name;
	}

	public void setUserName(String userName) {
		this.user_name = userName;
	}
}
