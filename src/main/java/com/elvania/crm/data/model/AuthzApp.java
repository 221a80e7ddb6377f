/*
 * Maps one row of the authz_app table through OrmLite, pairing an app id with a redirect URL; the
 * row's local and server ids come from DbEntity.
 */
package com.elvania.crm.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.storage.dao.AuthzAppDaoImpl;

/**
 * OrmLite builds an AuthzAppDaoImpl for this table instead of a default DAO.
 */
@DatabaseTable(daoClass = AuthzAppDaoImpl.class, tableName = "authz_app")
public class AuthzApp extends DbEntity {

	private static final long serialVersionUID = 1L;

	@DatabaseField
	private Long appId;

	@DatabaseField
	private String redirectURL;

	public Long getAppId() {
		return appId;
	}

	public void setAppId(Long appId) {
		this.appId = appId;
	}

	public String getRedirectURL() {
		return redirectURL;
	}

	public void setRedirectURL(String redirectURL) {
		this.redirectURL = redirectURL;
	}
}
