/*
 * Holds a person the order is copied to, as userId, displayName, depId and depName. It matches
 * AgenterBean and ApproverBean field for field but shares no base class with them. Their only
 * common ground is the DislayNameAccessible and UserIdAccessible interfaces, so changing one
 * bean's fields does not change the others.
 */
package com.elvania.crm.data.model.approval;

import com.elvania.crm.listener.DislayNameAccessible;
import com.elvania.crm.listener.UserIdAccessible;
import java.io.Serializable;

/**
 * 抄送人
 */
public class CcUsersBean implements Serializable, DislayNameAccessible, UserIdAccessible {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String displayName;
    private Long depId;
    private String depName;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Long getDepId() {
        return depId;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }

    public String getDepName() {
        return depName;
    }

    public void setDepName(String depName) {
        this.depName = depName;
    }
}
