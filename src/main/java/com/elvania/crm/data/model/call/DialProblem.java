/*
 * A serializable bean for one reportable call problem: its id, its description in descn, and a
 * checked flag.
 */
package com.elvania.crm.data.model.call;

import java.io.Serializable;

/**
 * A kind of call problem the user may report.
 */
public class DialProblem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Because this is a primitive boolean, a new problem starts unchecked. The flag lets a list of
     * problems record which ones were picked.
     */
    private boolean checked;

    private Long problemId;

    private String descn;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Long getProblemId() {
        return problemId;
    }

    public void setProblemId(Long problemId) {
        this.problemId = problemId;
    }

    public String getDescn() {
        return descn;
    }

    public void setDescn(String descn) {
        this.descn = descn;
    }

}
