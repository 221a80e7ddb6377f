package com.elvania.crm.data.model.mail;

import java.util.List;

/**
 * Wrapper holding the logs list; null until set.
 */
public class MailLogInfo {

    private List<MailLog> logs;

    public List<MailLog> getLogs() {
        return logs;
    }

    public void setLogs(List<MailLog> logs) {
        this.logs = logs;
    }
}
