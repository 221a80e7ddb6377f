/*
 * Listener told whether notifications are open through one boolean.
 */
package com.elvania.crm;

public interface NotificatioinListener {
    public void onNotify(boolean isOpen);
}
