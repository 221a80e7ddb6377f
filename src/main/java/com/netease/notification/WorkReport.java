/*
 * Plain serializable bean of one work report notification. The period is stored as an int and
 * turned into a ReportType through ReportType.valueOf(int), while type holds what was done as text
 * whose known names Type lists.
 */
package com.netease.notification;

import java.io.Serializable;

/**
 * A work report notification: the report, its period, who acted (operId) and how (type).
 */
public class WorkReport implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * What was done to the report: submitted to the reader, copied to participants, reviewed by
     * the author, or commented.
     */
    public enum Type {
        reader, participants, author, comment
    }

    /**
     * The period of the report.
     */
    public enum ReportType {
        day(0), week(1), month(2);

        /**
         * Number the period has in reportType; each constant's number is distinct, so the lookup
         * finds at most one.
         */
        private final int value;

        ReportType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The period of the given reportType number (0 day, 1 week, 2 month).
         */
        public static ReportType valueOf(int value) {
            // Linear scan of the three constants: valueOf(1) returns week, while valueOf(3) finds
            // none and throws.
            for (ReportType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            // Any number outside 0 to 2, negative ones included, ends here with
            // IllegalArgumentException rather than null.
            throw new IllegalArgumentException("No report type " + value);
        }
    }

    /**
     * Primitive, so an unset id reads 0 rather than null.
     */
    private long id;
    private String type;
    /**
     * Primitive, so a notification without it reads 0, which valueOf maps to day.
     */
    private int reportType;
    /**
     * Start and end dates are kept as the text received; nothing here parses them.
     */
    private String reportStartDate;
    private String reportEndDate;
    private Long operId;
    private Long reporter;
    private Integer object;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getReportType() {
        return reportType;
    }

    public void setReportType(int reportType) {
        this.reportType = reportType;
    }

    public String getReportStartDate() {
        return reportStartDate;
    }

    public void setReportStartDate(String reportStartDate) {
        this.reportStartDate = reportStartDate;
    }

    public String getReportEndDate() {
        return reportEndDate;
    }

    public void setReportEndDate(String reportEndDate) {
        this.reportEndDate = reportEndDate;
    }

    public Long getOperId() {
        return operId;
    }

    public void setOperId(Long operId) {
        this.operId = operId;
    }

    public Long getReporter() {
        return reporter;
    }

    public void setReporter(Long reporter) {
        this.reporter = reporter;
    }

    public Integer getObject() {
        return object;
    }

    public void setObject(Integer object) {
        this.object = object;
    }

}
