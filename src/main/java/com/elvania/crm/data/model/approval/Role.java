/*
 * A serializable bean for an approval role and the employee who fills it: the role's id and name,
 * and that employee's id, real name and photo URL. Every field is a nullable wrapper or string
 * with plain accessors and no validation.
 */
package com.elvania.crm.data.model.approval;

import java.io.Serializable;

/**
 * 审批角色，userId 是担任该角色的员工
 */
public class Role implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    /**
     * This is the employee's id, kept apart from id, which is the role's own id.
     */
    private Long userId;
    private String realName;
    private String photoUrl;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
}
