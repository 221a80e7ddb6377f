/*
 * Read-only pair of a type name and its count; no method here sets either field.
 */
package com.netease.notification;

public class NotificationCountInfo {
    
    String messageType;
    
    int count;

    public String getMessageType() {
        return messageType;
    }

    public int getCount() {
        return count;
    }
}
