/*
 * A serializable bean of four int counters of call time: total, used, left and callTime. Nothing
 * here keeps leftTime equal to totalTime minus usedTime, and each value is stored as given.
 */
package com.elvania.crm.data.model.call;

import java.io.Serializable;

/**
 * The call minutes of the user: given, used and left.
 */
public class CallTimeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int leftTime;

    private int totalTime;

    private int usedTime;

    /**
     * callTime is set independently of the other three counters.
     */
    private int callTime;

    public int getLeftTime() {
        return leftTime;
    }

    public void setLeftTime(int leftTime) {
        this.leftTime = leftTime;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public int getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(int usedTime) {
        this.usedTime = usedTime;
    }

    public int getCallTime() {
        return callTime;
    }

    public void setCallTime(int callTime) {
        this.callTime = callTime;
    }

}
