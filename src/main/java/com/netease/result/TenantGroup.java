package com.netease.result;

import java.io.Serializable;

public class TenantGroup implements Serializable {

    private static final long serialVersionUID = 1L;
}
