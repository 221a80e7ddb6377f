/*
 * Pairs a list of task comments with a list of employees, both filled by the caller or the
 * deserializer. The lists are independent, so matching a comment's createBy to an employee is left
 * to the consumer.
 */
package com.elvania.crm.data.model.task;

import com.elvania.crm.data.model.Employee;
import java.io.Serializable;
import java.util.List;

/**
 * 任务评论列表及评论人信息
 */
public class TaskCommentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<TaskComment> comments;
    private List<Employee> userInfo;

    public List<TaskComment> getComments() {
        return comments;
    }

    public void setComments(List<TaskComment> comments) {
        this.comments = comments;
    }

    public List<Employee> getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(List<Employee> userInfo) {
        this.userInfo = userInfo;
    }
}
