/*
 * Holds the body of one signature as a single String in a Serializable object; it is null until
 * set.
 */
package com.elvania.crm.data.model.mail;

import java.io.Serializable;

/**
 * A mail signature of the user.
 */
public class Signatures implements Serializable {

    private static final long serialVersionUID = 1L;

    private String signatureBody;

    public String getSignatureBody() {
        return signatureBody;
    }

    public void setSignatureBody(String signatureBody) {
        this.signatureBody = signatureBody;
    }

}
