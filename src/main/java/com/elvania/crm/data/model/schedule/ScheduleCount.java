/*
 * Pairs a long startTimeFm with an int countFm through plain accessors; both are 0 until set.
 */
package com.elvania.crm.data.model.schedule;

public class ScheduleCount {
    long startTimeFm;
    int countFm;

    public long getStartTimeFm() {
        return startTimeFm;
    }

    public void setStartTimeFm(long startTimeFm) {
        this.startTimeFm = startTimeFm;
    }

    public int getCountFm() {
        return countFm;
    }

    public void setCountFm(int countFm) {
        this.countFm = countFm;
    }
}
