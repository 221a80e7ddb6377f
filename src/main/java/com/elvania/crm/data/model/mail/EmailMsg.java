/*
 * Holds a mail's dataId and an int retcode in one Serializable object. dataId is a boxed Long and
 * stays null when absent, while retcode defaults to 0.
 */
package com.elvania.crm.data.model.mail;

import java.io.Serializable;

/**
 * A mail as the server answers for its preview.
 */
public class EmailMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dataId;

    private int retcode;

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public int getRetcode() {
        return retcode;
    }

    public void setRetcode(int retcode) {
        this.retcode = retcode;
    }

}
