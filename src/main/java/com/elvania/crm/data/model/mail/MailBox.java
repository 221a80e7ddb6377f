package com.elvania.crm.data.model.mail;

import java.io.Serializable;

public class MailBox implements Serializable {

    private static final long serialVersionUID = 1L;
}
