/*
 * Extends CallRecord with stored columns for duration, detail id, a recording flag kept as 0 or 1,
 * session id and source module, plus unstored playback and selection state. Column-name constants
 * let queries name the new columns. equals, hashCode and toString here look only at the fields
 * this class declares, not at the inherited call fields.
 */
package com.elvania.crm.data.model.call;

import com.j256.ormlite.field.DatabaseField;

public class CallRecordDetail extends CallRecord {
    @DatabaseField
    private long duration;
    @DatabaseField
    private long detailId;
    /**
     * Stored as an int; getIsRecord and setIsRecord convert it to and from a boolean.
     */
    @DatabaseField
    private int isRecord;
    @DatabaseField
    private String sessionId;
    /**
     * Defaults to 0, which equals FROM_MODULE_IM, so a record never given a module reads as
     * FROM_MODULE_IM.
     */
    @DatabaseField
    private int fromModule;

    public static final int FROM_MODULE_IM = 0;
    public static final int FROM_MODULE_CONTACT = 1;
    public static final int FROM_MODULE_CUSTOMER = 2;
    public static final int FROM_MODULE_LEAD = 3;

    private String audioUrl;
    private int statusPlay;
    private int progress;
    private String filePath;
    /**
     * An unstored selection flag, read by isChecked and written by setChecked.
     */
    private boolean isChecked;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDetailId() {
        return detailId;
    }

    public void setDetailId(long detailId) {
        this.detailId = detailId;
    }

    /**
     * Only 1 reads as true; 0 or any other stored value, such as 2, reads as false.
     */
    public boolean getIsRecord() {
        return isRecord == 1;
    }

    public void setIsRecord(boolean isRecord) {
        // Writes only 1 or 0.
        this.isRecord = isRecord ? 1 : 0;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public int getStatusPlay() {
        return statusPlay;
    }

    public void setStatusPlay(int statusPlay) {
        this.statusPlay = statusPlay;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getFromModule() {
        return fromModule;
    }

    public void setFromModule(int fromModule) {
        this.fromModule = fromModule;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * Each value equals the name of the matching field above, which is ORMLite's default column
     * name.
     */
    public static final String FROM_MODULE = "fromModule";
    public static final String IS_RECORD = "isRecord";
    public static final String SESSION_ID = "sessionId";
    public static final String DURATION = "duration";
    public static final String DETAIL_ID = "detailId";

    @Override
    public boolean equals(Object o) {
        // Compares only the fields declared here, not the inherited ones, so two details with
        // equal detail fields but different callee numbers or ids are equal. The getClass check
        // keeps a CallRecord or another subclass from matching.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CallRecordDetail that = (CallRecordDetail) o;

        if (duration != that.duration) return false;
        if (detailId != that.detailId) return false;
        if (isRecord != that.isRecord) return false;
        if (fromModule != that.fromModule) return false;
        if (statusPlay != that.statusPlay) return false;
        if (progress != that.progress) return false;
        if (isChecked != that.isChecked) return false;
        if (sessionId != null ? !sessionId.equals(that.sessionId) : that.sessionId != null) return false;
        if (audioUrl != null ? !audioUrl.equals(that.audioUrl) : that.audioUrl != null) return false;
        return filePath != null ? filePath.equals(that.filePath) : that.filePath == null;

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so the two agree; longs fold as x ^ (x >>> 32) and
        // booleans as 1 or 0.
        int result = (int) (duration ^ (duration >>> 32));
        result = 31 * result + (int) (detailId ^ (detailId >>> 32));
        result = 31 * result + isRecord;
        result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
        result = 31 * result + fromModule;
        result = 31 * result + (audioUrl != null ? audioUrl.hashCode() : 0);
        result = 31 * result + statusPlay;
        result = 31 * result + progress;
        result = 31 * result + (filePath != null ? filePath.hashCode() : 0);
        result = 31 * result + (isChecked ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows isRecord as the stored int and leaves out the inherited fields.
        return "CallRecordDetail{" +
                "duration=" + duration +
                ", detailId=" + detailId +
                ", isRecord=" + isRecord +
                ", sessionId='" + sessionId + '\'' +
                ", fromModule=" + fromModule +
                ", audioUrl='" + audioUrl + '\'' +
                ", statusPlay=" + statusPlay +
                ", progress=" + progress +
                ", filePath='" + filePath + '\'' +
                ", isChecked=" + isChecked +
                '}';
    }
}
