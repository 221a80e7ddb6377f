/*
 * Holds the server's reply to a like: the dynamic's id and its like count. approveCount is a
 * primitive int, so it reads 0 unless it is set.
 */
package com.elvania.crm.data.result.saas;

import java.io.Serializable;

/**
 * What the server answers for a like (approval) of a dynamic.
 */
public class Approve implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private int approveCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getApproveCount() {
        return approveCount;
    }

    public void setApproveCount(int approveCount) {
        this.approveCount = approveCount;
    }
}
