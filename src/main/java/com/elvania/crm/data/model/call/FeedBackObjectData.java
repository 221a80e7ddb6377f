/*
 * A serializable bean that gathers one call quality feedback. It holds when the call happened, the
 * caller and callee numbers, a dataId, the terminal device, operating system and device model, and
 * the id of the reported problem. Every field has a plain getter and setter with no validation.
 */
package com.elvania.crm.data.model.call;

import java.io.Serializable;

/**
 * A call quality feedback: the call and the problems reported.
 */
public class FeedBackObjectData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is a primitive long, so an unset time reads as 0. Nothing here fixes its unit.
     */
    private long callDateTime;

    private String callerNbr;

    private String calleeNbr;

    private long dataId;

    private String terminalDevice;

    private String operationSystem;

    private String deviceModel;

    public long getCallDateTime() {
        return callDateTime;
    }

    public void setCallDateTime(long callDateTime) {
        this.callDateTime = callDateTime;
    }

    public String getCallerNbr() {
        return callerNbr;
    }

    public void setCallerNbr(String callerNbr) {
        this.callerNbr = callerNbr;
    }

    public String getCalleeNbr() {
        return calleeNbr;
    }

    public void setCalleeNbr(String calleeNbr) {
        this.calleeNbr = calleeNbr;
    }

    public long getDataId() {
        return dataId;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public String getTerminalDevice() {
        return terminalDevice;
    }

    public void setTerminalDevice(String terminalDevice) {
        this.terminalDevice = terminalDevice;
    }

    public String getOperationSystem() {
        return operationSystem;
    }

    public void setOperationSystem(String operationSystem) {
        this.operationSystem = operationSystem;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }


    /**
     * This holds a single nullable problem id, so each feedback object names at most one problem,
     * and it is null when none was set.
     */
    private Long problemId;

    public Long getProblemId() {
        return problemId;
    }

    public void setProblemId(Long problemId) {
        this.problemId = problemId;
    }
}
