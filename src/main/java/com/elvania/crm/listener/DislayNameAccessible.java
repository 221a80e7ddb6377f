/*
 * Getter and setter pair for an object's display name string.
 */
package com.elvania.crm.listener;

/**
 * 跟语言有关系的对象
 *
 */
public interface DislayNameAccessible {
    String getDisplayName();

    void setDisplayName(String displayName);
}
