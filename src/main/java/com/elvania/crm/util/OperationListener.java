/*
 * A callback with no arguments, invoked once an operation has succeeded.
 */
package com.elvania.crm.util;

/**
 * Told when an operation (a delete, a change of state ...) has succeeded.
 */
public interface OperationListener {
    void successful();
}
