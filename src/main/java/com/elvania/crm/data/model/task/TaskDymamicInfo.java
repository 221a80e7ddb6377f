/*
 * Wraps a list of task dynamics in the data field, which stays null until setData is called.
 */
package com.elvania.crm.data.model.task;

import java.util.List;

/**
 * Description : 动态列表
 */
public class TaskDymamicInfo {
    private List<TaskDynamic> data;

    public List<TaskDynamic> getData() {
        return data;
    }

    public void setData(List<TaskDynamic> data) {
        this.data = data;
    }

}
