/*
 * Extends CallRecord with call detail and playback values: times, duration, a recording flag,
 * session id, play state, progress, audio URL and local file path. None of these fields carry
 * @DatabaseField, so ORMLite does not store them. equals and hashCode come from CallRecord, so two
 * objects that differ only in these fields compare equal.
 */
package com.elvania.crm.data.model.call;

public class CallRecordActionValue extends CallRecord {
    /**
     * One field behind two names: setId and setDetailId both write it, so setDetailId(7) makes
     * getId() return 7.
     */
    private long id;
    private long startTime;
    private long endTime;
    private String linkerName;
    /**
     * An int here, while CallRecordDetail keeps duration as a long.
     */
    private int duration;
    /**
     * A plain boolean here; CallRecordDetail stores the same flag as 0 or 1.
     */
    private boolean isRecord;
    private String sessionId;
    /**
     * canPlay, statusPlay and progress are plain ints with no range checks in this class.
     */
    private int canPlay;
    private int statusPlay;
    private int progress;
    private String audioUrl;
    private String filePath;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDetailId() {
        return id;
    }

    public void setDetailId(long detailId) {
        this.id = detailId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getLinkerName() {
        return linkerName;
    }

    public void setLinkerName(String linkerName) {
        this.linkerName = linkerName;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isRecord() {
        return isRecord;
    }

    public void setIsRecord(boolean isRecord) {
        this.isRecord = isRecord;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getStatusPlay() {
        return statusPlay;
    }

    public void setStatusPlay(int statusPlay) {
        this.statusPlay = statusPlay;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getCanPlay() {
        return canPlay;
    }

    public void setCanPlay(int canPlay) {
        this.canPlay = canPlay;
    }

    @Override
    public String toString() {
        // Lists only this class's fields; inherited CallRecord values such as the numbers and ids
        // do not appear.
        return "CallRecordActionValue{" +
                "id=" + id +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", linkerName='" + linkerName + '\'' +
                ", duration=" + duration +
                ", isRecord=" + isRecord +
                ", sessionId='" + sessionId + '\'' +
                ", canPlay=" + canPlay +
                ", statusPlay=" + statusPlay +
                ", progress=" + progress +
                ", audioUrl='" + audioUrl + '\'' +
                ", filePath='" + filePath + '\'' +
                '}';
    }
}
