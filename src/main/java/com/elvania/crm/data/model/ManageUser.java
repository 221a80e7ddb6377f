/*
 * ORMLite-mapped row linking a user to a module, stored through ManageUserDaoImpl along with the
 * user's display name, department and photo. The checked flag is not a column: it only holds the
 * picker selection in memory and is false on every row read from the database.
 */
package com.elvania.crm.data.model;

import com.elvania.crm.storage.dao.ManageUserDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;

/**
 * A user the current user manages in a module (for the module's user filter).
 */
@DatabaseTable(tableName = "manage_user", daoClass = ManageUserDaoImpl.class)
public class ManageUser extends DbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Row id as a plain column, separate from userId.
     */
    @DatabaseField
    private Long id;
    @DatabaseField
    private Long userId;
    /**
     * Module string that scopes the row, so nothing stops the same userId from appearing in rows
     * for several modules.
     */
    @DatabaseField
    private String module;
    @DatabaseField
    private String displayName;
    @DatabaseField
    private Long deptId;
    /**
     * A copy of the department name as a string, stored with the row; it does not link to a
     * Department object.
     */
    @DatabaseField
    private String depName;
    @DatabaseField
    private String photoUrl;
    /**
     * Not a column, so it is never saved.
     */
    private boolean checked;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public String getDepName() {
        return depName;
    }

    public void setDepName(String depName) {
        this.depName = depName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Flips the checked state.
     */
    public void toggle() {
        checked = !checked;
    }
}
