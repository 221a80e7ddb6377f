package com.netease.notification;

import java.io.Serializable;

public class WorkReport implements Serializable {

    private static final long serialVersionUID = 1L;
}
