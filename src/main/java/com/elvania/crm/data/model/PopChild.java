/*
 * Serializable id-and-name pair for one pop-up list row.
 */
package com.elvania.crm.data.model;

import java.io.Serializable;

/**
 * A child row of a pop-up group (a department or group to switch to).
 */
public class PopChild implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so an entry without an id keeps null.
     */
    private Long id;
    private String name;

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
}
