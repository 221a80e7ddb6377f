package com.elvania.crm.data.model.call;

import java.io.Serializable;

public class CustomerInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
