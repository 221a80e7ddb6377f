/*
 * Holds an operation, property and value string triple, set once in the constructor, with
 * package-private fields and no accessors.
 */
package com.elvania.crm.data.model.schedule;

public class Filter {
    String operation;
    String property;
    String value;

    public Filter(String operation, String property, String value) {
        this.operation = operation;
        this.property = property;
        this.value = value;
    }
}
