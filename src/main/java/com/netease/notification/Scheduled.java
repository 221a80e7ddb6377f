/*
 * Plain serializable bean of one task notification. category holds what happened as text and Type
 * lists its known names; nothing here converts between the two.
 */
package com.netease.notification;

import java.io.Serializable;

/**
 * A task notification: the task, what happened to it (category), who did it and its manager.
 */
public class Scheduled implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * What happened to the task (category).
     */
    public enum Type {
        /**
         * The constant names are the category texts, so Type.valueOf(category) gives the constant
         * and throws IllegalArgumentException for any other text.
         */
        delegate, finish, distribute, cancelResponsible, cancelParticipants, expiration, delete, comment
    }

    private Long id;
    private String name;
    private String category;
    /**
     * Boxed user ids of the manager and of who acted; null when absent.
     */
    private Long manager;
    private Long operator;
    /**
     * Boxed, so a task without an end date keeps null.
     */
    private Long endDate;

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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Long getManager() {
        return manager;
    }

    public void setManager(Long manager) {
        this.manager = manager;
    }

    public Long getOperator() {
        return operator;
    }

    public void setOperator(Long operator) {
        this.operator = operator;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

}
