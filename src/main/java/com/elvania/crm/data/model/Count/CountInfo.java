package com.elvania.crm.data.model.Count;

import java.io.Serializable;

public class CountInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
