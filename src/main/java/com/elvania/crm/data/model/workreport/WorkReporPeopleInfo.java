/*
 * Holds the people of one role on a work report as two separately set values: the Employee objects
 * and one display string built from their names. Nothing in this class keeps the string in step
 * with the list, so whoever sets one must set the other too.
 */
package com.elvania.crm.data.model.workreport;

import com.elvania.crm.data.model.Employee;
import java.io.Serializable;
import java.util.List;

/**
 * 工作报告的批阅人或抄送人：员工及拼好的名字
 */
public class WorkReporPeopleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Employee> employeeList;
    private String empName;

    public List<Employee> getEmployeeList() {
        return employeeList;
    }

    public void setEmployeeList(List<Employee> employeeList) {
        this.employeeList = employeeList;
    }

    public String getEmpName() {
        return empName;
    }

    public void setEmpName(String empName) {
        this.empName = empName;
    }
}
