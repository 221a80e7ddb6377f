/*
 * Getter and setter pair for a nullable boxed Long user id.
 */
package com.elvania.crm.listener;

public interface UserIdAccessible {
    Long getUserId();

    void setUserId(Long userId);
}
