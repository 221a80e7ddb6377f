/*
 * Serializable holder of one nullable user id, exposed through getUser_Id and setUser_Id.
 */
package com.elvania.crm.activity.calendar;

import java.io.Serializable;

public class SchedluesBase implements Serializable {
	private Long user_id;

	public Long getUser_Id() {
		return user_id;
	}

	public void setUser_Id(Long user_Id) {
		this.user_id = user_Id;
	}
}
