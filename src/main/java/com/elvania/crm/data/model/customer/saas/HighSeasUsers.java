/*
 * Serializable bean for one pool member: a user id, a manager flag and the employee record held in
 * users.
 */
package com.elvania.crm.data.model.customer.saas;

import com.elvania.crm.data.model.Employee;

import java.io.Serializable;

public class HighSeasUsers implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    /**
     * manager is a primitive boolean, so an entry without the flag reads false.
     */
    private boolean manager;
    private Employee users;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public boolean ismanager() {
        return manager;
    }

    public void setManager(boolean manager) {
        this.manager = manager;
    }

    public Employee getUsers() {
        return users;
    }

    public void setUsers(Employee users) {
        this.users = users;
    }
}
