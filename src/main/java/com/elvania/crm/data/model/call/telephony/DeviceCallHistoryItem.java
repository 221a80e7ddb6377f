/*
 * A serializable bean for one call read from the device call log. It is built either empty and
 * filled through setters, or in one step through the four-argument constructor.
 */
package com.elvania.crm.data.model.call.telephony;

import java.io.Serializable;

/**
 * A call of the device call log: the number, how long it lasted (seconds), when (ms) and its type
 * (incoming, outgoing, missed as the call log numbers them).
 */
public class DeviceCallHistoryItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private long duration;

    private long datetime;

    /**
     * This keeps the raw int from the call log, and nothing here maps it to names or checks its
     * range.
     */
    private int type;

    public DeviceCallHistoryItem() {
    }

    /**
     * The arguments follow field order: number, duration in seconds, datetime in ms, then type.
     * Swapping duration and datetime still compiles, because both are long.
     */
    public DeviceCallHistoryItem(String number, long duration, long datetime, int type) {
        this.number = number;
        this.duration = duration;
        this.datetime = datetime;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
