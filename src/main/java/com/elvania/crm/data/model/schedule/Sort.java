/*
 * Holds a property and order string pair, with no accessors.
 */
package com.elvania.crm.data.model.schedule;

public class Sort {
    String property;
    String order;

    public Sort(String property, String order) {
        this.property = property;
        this.order = order;
    }
}
