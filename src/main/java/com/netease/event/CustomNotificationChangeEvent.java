/*
 * Event object describing a change to custom notifications. It carries an Event kind plus,
 * depending on which constructor is used, a single notification, a list of type strings, or
 * per-type count info. Fields the chosen constructor does not set stay null, so readers should
 * check getEvent before trusting a getter.
 */
package com.netease.event;

import com.netease.notification.CustomNotification;
import com.netease.notification.NotificationCountInfo;

import java.util.ArrayList;
import java.util.List;

public class CustomNotificationChangeEvent {

    private Event event;

    private CustomNotification notificaton;

    private List<NotificationCountInfo> countList;

    private List<String> types;

    public static enum Event {
        COUNT, RECIEVE, DELETE
    }

    public CustomNotificationChangeEvent(Event event) {
        this.event = event;
    }



    /**
     * Keeps a reference to the given list rather than a copy, so later changes to that list show
     * through getTypes.
     */
    public CustomNotificationChangeEvent(Event event, ArrayList<String> type) {
        this.event = event;
        this.types = type;
    }

    public CustomNotificationChangeEvent(Event event, CustomNotification notificaton) {
        this.event = event;
        this.notificaton = notificaton;
    }

    /**
     * The only constructor that fills countList; both lists are stored by reference.
     */
    public CustomNotificationChangeEvent(Event event, List<String> types,List<NotificationCountInfo> countList) {
        this.event = event;
        this.types = types;
        this.countList = countList;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public CustomNotification getnotificaton() {
        return notificaton;
    }

    public List<NotificationCountInfo> getCountList() {
        return countList;
    }


    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }
}
