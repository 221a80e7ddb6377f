package com.elvania.crm.data.model.login;

import java.io.Serializable;

/**
 * Value object compared by all three fields; equals and hashCode must be updated together if a
 * field is added.
 */
public class TryRoles implements Serializable {
	private int roleId;
	private String userId;
	private String redirect;

	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRedirect() {
		return redirect;
	}

	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		TryRoles tryRoles = (TryRoles) o;

		if (roleId != tryRoles.roleId)
			return false;
		// Two null userIds count as equal; a null on only one side makes the objects unequal.
		if (userId != null ? !userId.equals(tryRoles.userId) : tryRoles.userId != null)
			return false;
		return redirect != null ? redirect.equals(tryRoles.redirect) : tryRoles.redirect == null;

	}

	@Override
	public int hashCode() {
		// Example: roleId 2 with both strings null gives 31 * (31 * 2 + 0) + 0 = 1922.
		int result = roleId;
		result = 31 * result + (userId != null ? userId.hashCode() : 0);
		result = 31 * result + (redirect != null ? redirect.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "TryRoles{" + "roleId=" + roleId + ", userId='" + userId + '\'' + ", redirect='"
				+ redirect + '\'' + '}';
	}
}
