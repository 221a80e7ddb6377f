package com.elvania.crm.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.elvania.crm.util.db.DatabaseFieldChange;

import java.io.Serializable;

/**
 * Base of the stored entities: locPkId is the local generated key and dbId the server id, which
 * must not be null when saved.
 */
public class DbEntity implements Serializable {

	/**
	 * Serial id.
	 */
	private static final long serialVersionUID = 5873231543150744948L;

	public static final String DB_ID = "dbId";

	public static final String LOC_PK_ID = "locPkId";

	/**
	 * Local id used in tables.
	 */
	@DatabaseField(generatedId = true, canBeNull = false, unique = true)
	@DatabaseFieldChange(oldColumnName = "dataId")
	private Long locPkId;

	/**
	 * Server id for tables which use the same db id as server.
	 */
	@DatabaseField(canBeNull = false)
	private Long dbId;

	/**
	 * Return local id.
	 * 
	 * @return the locPkId
	 */
	public Long getLocPkId() {
		return locPkId;
	}

	/**
	 * Set local id.
	 * 
	 * @param locPkId
	 *            the locPkId to set
	 */
	public void setLocPkId(Long locPkId) {
		this.locPkId = locPkId;
	}

	/**
	 * Return server id.
	 * 
	 * @return the dbId
	 */
	public Long getDbId() {
		return dbId;
	}

	/**
	 * Set server id.
	 * 
	 * @param dbId
	 *            the dbId to set
	 */
	public void setDbId(Long dbId) {
		this.dbId = dbId;
	}
}
