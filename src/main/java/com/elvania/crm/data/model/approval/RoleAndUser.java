/*
 * It has public fields and no accessors, and isRole marks whether the entry is a role or an
 * employee.
 */
package com.elvania.crm.data.model.approval;

import java.io.Serializable;

/**
 * 选择审批人时的一项：角色或员工
 */
public class RoleAndUser implements Serializable {

    private static final long serialVersionUID = 1L;


    public boolean isRole;
    public Long userId;
    public Long roleId;
    public String name;
    public String userName;
    public String photoUrl;
}
