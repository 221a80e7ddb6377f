/*
 * Carries two independent lists, users as Employee and departments as Department, with no link
 * between them kept here. Neither list is initialised, so either getter returns null until its
 * setter runs.
 */
package com.elvania.crm.data.model;

import java.io.Serializable;
import java.util.List;

/**
 * The users and departments below the current user.
 */
public class SubordinateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Employee> users;
    private List<Department> departments;

    public List<Employee> getUsers() {
        return users;
    }

    public void setUsers(List<Employee> users) {
        this.users = users;
    }

    public List<Department> getDepartments() {
        return departments;
    }

    public void setDepartments(List<Department> departments) {
        this.departments = departments;
    }
}
