/*
 * One page of a paged list with its counters, a hasMore value and the users that the items refer
 * to. getTaskList is a second name for getItems and returns the same list.
 */
package com.elvania.crm.data.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list the server sends: the items, the page number and the number of pages.
 */
public class PageList<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int currentPage;
    private int totalPages;
    private int totalCount;
    /**
     * An int, not a boolean, and this class does not interpret it; callers decide which values
     * mean more pages follow.
     */
    private int hasMore;
    /**
     * Null until set; getItems and getTaskList both return it with no fallback.
     */
    private List<T> items;
    /**
     * The users the items name (dynamic lists).
     */
    private List<Employee> users;

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getHasMore() {
        return hasMore;
    }

    public void setHasMore(int hasMore) {
        this.hasMore = hasMore;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * The task list screens read the page's rows under this name.
     */
    public List<T> getTaskList() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public List<Employee> getUsers() {
        // Never null: when no list is set, a fresh empty list comes back each time, so anything
        // added to it is not stored here.
        return users == null ? new ArrayList<Employee>() : users;
    }

    /**
     * Setting null makes getUsers fall back to a new empty list again.
     */
    public void setUsers(List<Employee> users) {
        this.users = users;
    }
}
